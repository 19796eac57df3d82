/*
 * Birthday-form page; it keeps WebPage's file loading unchanged and only sends its URLs to the
 * BirthdayPage overload of UrlProcessor.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import androidx.annotation.NonNull;

public class BirthdayPage extends WebPage {

    public BirthdayPage(@NonNull String pageFile, @NonNull String defaultPageFile) {
        super(pageFile, defaultPageFile);
    }

    @Override
    public void process(@NonNull UrlProcessor processor, @NonNull String url) {
        processor.onProcess(this, url);
    }
}
