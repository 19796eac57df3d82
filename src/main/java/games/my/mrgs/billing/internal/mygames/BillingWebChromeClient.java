package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Lets the checkout page close its window, which closes the billing screen.
 */
final class BillingWebChromeClient extends WebChromeClient {
    @Override
    public void onCloseWindow(WebView window) {
        if (window.getContext() instanceof Activity) {
            ((Activity) window.getContext()).finish();
        }
    }
}
