/*
 * Forwards WebView load errors and intercepted navigations to a WebClientHandler. Every navigation
 * is cancelled in the WebView, and its URL is delivered later on the handler's looper, which is
 * the main looper by default.
 */
package games.my.mrgs.coppa.internal.ui;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import java.io.IOException;

class WebClient extends WebViewClient {

    public interface WebClientHandler {
        void onReceivedError(@NonNull IOException exception);
        void onShouldOverrideUrlLoading(String url);
    }

    private final  WebClientHandler webClientHandler;
    private final Handler handler;

    /**
     * Uses a Handler on the main looper, so URL callbacks run on the UI thread.
     */
    WebClient(@NonNull WebClientHandler webClientHandler) {
        this(webClientHandler, new Handler(Looper.getMainLooper()));
    }

    /**
     * The URL callback runs on whatever looper the given Handler is bound to.
     */
    WebClient(@NonNull WebClientHandler webClientHandler, @NonNull Handler handler) {
        this.webClientHandler = webClientHandler;
        this.handler = handler;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The error code is appended to the description, so "timeout" with code -8 gives "timeout
        // (-8)".
        IOException exception = new IOException(description + " (" + errorCode + ")");
        webClientHandler.onReceivedError(exception);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // The WebView doesn't load the URL itself; it is passed on to the handler after a short delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webClientHandler.onShouldOverrideUrlLoading(url);
            }
        }, 128);
        // Returning true cancels the load in the WebView for every URL.
        return true;
    }
}
