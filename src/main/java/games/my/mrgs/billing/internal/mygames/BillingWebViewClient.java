package games.my.mrgs.billing.internal.mygames;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

/**
 * Tells the listener when the checkout page refuses the launch values (a client error answer to
 * the page itself).
 */
final class BillingWebViewClient extends WebViewClient {
    private final OnBillingWebListener listener;

    interface OnBillingWebListener {
        void onInvalidParams();
    }

    BillingWebViewClient(@NonNull OnBillingWebListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        final int status = errorResponse.getStatusCode();
        if (request.isForMainFrame() && status >= 400 && status < 500) {
            listener.onInvalidParams();
        }
    }
}
