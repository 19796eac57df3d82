/*
 * Restriction result page with plain WebPage loading and no previous page; its URLs go to the
 * RestrictPage overload of UrlProcessor.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import androidx.annotation.NonNull;

public class RestrictPage extends WebPage {

    public RestrictPage(@NonNull String pageFile, @NonNull String defaultPageFile) {
        super(pageFile, defaultPageFile);
    }

    @Override
    public void process(@NonNull UrlProcessor processor, @NonNull String url) {
        processor.onProcess(this, url);
    }
}
