/*
 * Parent-email page: it rewrites its back link when its HTML is loaded, names BirthdayPage as the
 * page before it, and sends its URLs to the EmailPage overload of UrlProcessor.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;

import androidx.annotation.NonNull;

public class EmailPage extends WebPage {

    private static final String PLACEHOLDER_BACK = "?action=back";

    private static final String ACTION_BACK = "about:blank?action=back";

    public EmailPage(@NonNull String pageFile, @NonNull String defaultPageFile) {
        super(pageFile, defaultPageFile);
    }

    @Override
    public Class<?> getPreviousPage() {
        return BirthdayPage.class;
    }

    @NonNull
    @Override
    public String getContent(@NonNull Context context) throws AssertionError {
        // A link ?action=back becomes about:blank?action=back. PageRouter sends any non-web URL
        // without a parentEmail parameter back to the birthday page.
        return super.getContent(context).replace(PLACEHOLDER_BACK, ACTION_BACK);
    }

    @Override
    public void process(@NonNull UrlProcessor processor, @NonNull String url) {
        processor.onProcess(this, url);
    }
}
