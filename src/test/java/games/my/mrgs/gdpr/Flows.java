package games.my.mrgs.gdpr;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;
import games.my.mrgs.TestSdk;

/**
 * Test helper for the privacy flows: the dialogs' pages are read from their WebView and their
 * links followed as a tap on them would (the WebView runs no page here); answers that come from
 * background threads are waited for with the main looper running.
 */
public final class Flows {
    private Flows() {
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

    /** The n-th request of the action at the backend, running the main looper while it waits. */
    public static Backend.Request request(String action, int n) {
        await("request " + action + " #" + n, () -> TestSdk.backend().requests(action).size() >= n);
        return TestSdk.backend().requests(action).get(n - 1);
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

    /** The page of the latest dialog, once one other than before is showing. */
    public static WebView awaitDialogPage(Dialog before) {
        await("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The message of the latest alert. */
    public static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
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
