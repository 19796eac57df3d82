package games.my.mrgs.gdpr;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import games.my.mrgs.TestSdk;

/**
 * Test helper for the privacy dialogs: their pages are read from the WebView and their links are
 * followed as a tap on them would (the WebView runs no page here).
 */
public final class WebPages {
    private WebPages() {
    }

    /** Runs the main looper until the condition holds (answers come from background threads). */
    public static void await(String what, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10_000;
        while (true) {
            TestSdk.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The page that the WebView shows. */
    public static String page(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the page's link to href. */
    public static void follow(WebView webView, String href) {
        assertTrue("no link to " + href + " in " + page(webView), page(webView).contains("href=\"" + href + "\""));
        open(webView, href);
    }

    /** The WebView navigates to url (a link, a form sent). */
    public static void open(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
