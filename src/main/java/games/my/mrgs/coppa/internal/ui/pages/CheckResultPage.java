/*
 * Check-result page that puts the parent's email into its loaded HTML and turns its relative
 * action links into about:blank links that PageRouter parses. The email is read in getContent, so
 * setEmail is expected to run before the page is shown. Back navigation from here leads to
 * EmailPage.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class CheckResultPage extends WebPage {

    private static final String PLACEHOLDER_EMAIL = "$COPPA_EMAIL_PLACEHOLDER$";

    /**
     * These query-only links are matched as plain substrings of the page text, so every occurrence
     * is rewritten, not just ones inside link attributes.
     */
    private static final String PLACEHOLDER_CHANGE_EMAIL = "?action=changeEmail";
    private static final String PLACEHOLDER_SEND_EMAIL_AGAIN = "?action=sendEmailAgain";

    private static final String ACTION_CHANGE_EMAIL = "about:blank?action=changeEmail";
    private static final String ACTION_SEND_EMAIL_AGAIN = "about:blank?action=sendEmailAgain";

    private String email = null;

    public CheckResultPage(@NonNull String pageFile, @NonNull String defaultPageFile) {
        super(pageFile, defaultPageFile);
    }

    @Override
    public Class<?> getPreviousPage() {
        return EmailPage.class;
    }

    @NonNull
    @Override
    public String getContent(@NonNull Context context) throws AssertionError {
        // The email is HTML-encoded so characters like < or & in it can't alter the markup. A link
        // such as ?action=changeEmail becomes about:blank?action=changeEmail, which PageRouter
        // recognises by the substring changeEmail.
        return super.getContent(context).replace(PLACEHOLDER_EMAIL, TextUtils.htmlEncode(email))
                .replace(PLACEHOLDER_CHANGE_EMAIL, ACTION_CHANGE_EMAIL)
                .replace(PLACEHOLDER_SEND_EMAIL_AGAIN, ACTION_SEND_EMAIL_AGAIN);
    }

    /**
     * Kept on the single page instance PageRouter holds, so a later showing without a new call
     * reuses the last address.
     */
    public void setEmail(@NonNull String email) {
        this.email = email;
    }

    @Override
    public void process(@NonNull UrlProcessor processor, @NonNull String url) {
        processor.onProcess(this, url);
    }
}
