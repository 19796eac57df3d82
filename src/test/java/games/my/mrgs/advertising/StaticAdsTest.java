/*
 * Shows a static campaign on top of the game activity, in the shared advert's StaticAdsController
 * dialog. The test waits for the image to be laid out, then checks the show report. It then taps,
 * expecting a click request and a store intent, and closes once the 2 s skip time has run.
 * Afterwards the advert can no longer show, and the next load carries the show in its watch
 * history.
 */
package games.my.mrgs.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backend.Backend;
import games.my.mrgs.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class StaticAdsTest {

    @Test
    public void showsTheImageOpensTheLinkOnATapAndReportsTheShow() {
        TestSdk.start();
        final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final MRGSAdvert advert = MRGSAdvertisingFactory.getMRGSAdvertising();
        final Ads ads = Ads.of(advert);
        advert.loadContent();
        Ads.until("loaded", () -> ads.loaded > 0);

        advert.showContent("level_end");
        TestSdk.idle();
        final Dialog dialog = ((DialogFragment) game.getFragmentManager().findFragmentByTag("StaticAdsController")).getDialog();
        assertTrue(dialog.isShowing());
        // FLAG_DIM_BEHIND must be set on the dialog window.
        assertNotEquals("dimmed, the game shows behind", 0, dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        final ImageView image = dialog.findViewById(R.id.image);
        Ads.until("image shown", () -> image.getDrawable() != null && image.getWidth() > 0);
        // Fitted to width: 64x48 scaled by 5 to fill 320 pixels gives 320x240.
        assertEquals("fitted: 64x48 on a 320 wide screen", 240, image.getHeight());
        final Backend.Request show = TestSdk.request("iuas_show_campaign");
        assertEquals("101", show.field("campaign_id"));
        assertEquals("level_end", show.field("payload"));
        // The show is reported with skipped "0".
        assertEquals("0", show.field("skipped"));

        // Gives the dialog window focus before the tap, as a real screen would.
        Ads.focus(dialog);
        dialog.findViewById(R.id.image_container).performClick();
        // The click is reported with sub_id "1" and opens the campaign link as an ACTION_VIEW
        // intent.
        assertEquals("1", TestSdk.request("iuas_click_campaign").field("sub_id"));
        final Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(TestSdk.backend().url() + "/store/101", store.getDataString());

        final View close = dialog.findViewById(R.id.close_button);
        // The close button stays INVISIBLE until the skip time has run on the main looper.
        assertEquals("no closing before skip_time", View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        close.performClick();
        TestSdk.idle();
        assertFalse(dialog.isShowing());
        assertEquals(Boolean.FALSE, ads.finishedSkipped);
        // Showing uses up the loaded campaign, so canShowContent is false until the next load.
        assertFalse(advert.canShowContent());

        advert.loadContent();
        // The second check request carries a watch_history entry for 101 with count 1.
        assertEquals("the show is in the next check's history", "1",
                String.valueOf(TestSdk.request("iuas_check_campaign", 2).field("watch_history", "101", "count")));
    }
}
