/*
 * Walks a playable campaign from load to close. loadContentForceCampaign asks the backend for
 * campaign 103 by id, and the load unpacks it into an index.html in the cache. Showing opens a
 * PlayableAdsController dialog whose WebView loads that page by file URL. Finishing the page hides
 * the spinner and reports the show, and a store link from the page counts as the click and opens
 * the campaign link. After the countdown, close shuts the dialog, reports no skip and deletes the
 * campaign's folder.
 */
package games.my.mrgs.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import backend.Backend;
import games.my.mrgs.TestSdk;
import games.my.mrgs.advertising.internal.MRGSAdvertImpl;

@RunWith(RobolectricTestRunner.class)
public class PlayableAdsTest {

    @Test
    public void unpacksThePlayableAndShowsItsPage() {
        final Application app = TestSdk.start();
        final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final MRGSAdvert advert = MRGSAdvertisingFactory.getMRGSAdvertising();
        final Ads ads = Ads.of(advert);
        ((MRGSAdvertImpl) advert).loadContentForceCampaign(103, false);
        assertEquals("103", TestSdk.request("iuas_test_campaign").field("iuas_id"));
        Ads.until("loaded", () -> ads.loaded + ads.errors > 0);
        assertEquals(1, ads.loaded);
        final File page = new File(app.getCacheDir(), "piligrim/103/index.html");
        assertTrue(page.isFile());

        advert.showContent("playable_unit");
        TestSdk.idle();
        // The dialog is found through the fragment tag on the game activity.
        final Dialog dialog = ((DialogFragment) game.getFragmentManager().findFragmentByTag("PlayableAdsController")).getDialog();
        assertTrue(dialog.isShowing());
        final WebView web = dialog.findViewById(R.id.webview);
        assertEquals("file://" + page.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        assertNotNull("mrgs_background.png behind the page", ((ImageView) dialog.findViewById(R.id.image)).getDrawable());
        final View spinner = dialog.findViewById(R.id.progress_bar);
        // The spinner shows until the page reports that it has finished.
        assertEquals(View.VISIBLE, spinner.getVisibility());

        final WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric's WebView loads nothing, so the test calls onPageFinished itself; the show
        // request is expected after this.
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, spinner.getVisibility());
        final Backend.Request show = TestSdk.request("iuas_show_campaign");
        assertEquals("103", show.field("campaign_id"));
        assertEquals("playable_unit", show.field("payload"));

        // Returns true: the market URL is taken by the SDK, sent as iuas_click_campaign and
        // replaced by the campaign's own /store/103 link.
        assertTrue("the page's store link is the click", client.shouldOverrideUrlLoading(web, "market://details?id=ru.pelraro.games.BattleCore"));
        assertEquals("103", TestSdk.request("iuas_click_campaign").field("campaign_id"));
        assertEquals(TestSdk.backend().url() + "/store/103", shadowOf(game).getNextStartedActivity().getDataString());

        final View close = dialog.findViewById(R.id.close_button);
        close.performClick();
        // The first tap lands during the countdown and is ignored.
        assertTrue("no closing during the countdown", dialog.isShowing());
        // Two seconds of looper time end the countdown, so the second tap closes the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        close.performClick();
        TestSdk.idle();
        assertFalse(dialog.isShowing());
        assertEquals(Boolean.FALSE, ads.finishedSkipped);
        // Closing deletes the piligrim/103 folder together with index.html.
        assertFalse("the campaign's files are gone", page.getParentFile().exists());
    }
}
