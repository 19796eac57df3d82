/*
 * Checks that openLinkInWebView starts MRGSWebViewActivity and that the activity shows the link.
 * The title appears in an action bar with an up arrow, and the URL is loaded in its WebView.
 * Robolectric records started activities without launching them, so the test builds the activity
 * from the recorded intent.
 */
package games.my.mrgs.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import games.my.mrgs.TestSdk;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void aLinkOpensInTheWebViewActivityAndTheUpArrowClosesIt() {
        TestSdk.start();
        final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSGDPR.getInstance().openLinkInWebView(game, "Privacy", "https://privacy.example/");
        final Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(MRGSWebViewActivity.class.getName(), intent.getComponent().getClassName());

        final MRGSWebViewActivity activity = Robolectric.buildActivity(MRGSWebViewActivity.class, intent).setup().get();
        assertEquals("Privacy", activity.getTitle().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Flows searches the view tree for the WebView.
        final WebView webView = Flows.findWebView(activity.getWindow().getDecorView());
        assertEquals("https://privacy.example/", shadowOf(webView).getLastLoadedUrl());

        // Up navigation finishes the activity instead of opening a parent screen.
        activity.onSupportNavigateUp();
        assertTrue(activity.isFinishing());
    }
}
