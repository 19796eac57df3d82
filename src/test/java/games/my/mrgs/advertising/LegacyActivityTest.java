/*
 * Exercises MRGSAdvertisingActivity, which shows a campaign in its own activity rather than a
 * dialog. A static and a video advert are loaded first so their files are in the cache. showStatic
 * and showVideo then start the activity from the game, and the test builds it from the captured
 * intent. Each outcome is seen twice: as a backend request and as an ACTION_CALLBACK broadcast on
 * LocalBroadcastManager, collected in order. Building the activity again from the used static
 * intent checks that a repeat start closes at once and adds no show to the history.
 */
package games.my.mrgs.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.TestSdk;
import games.my.mrgs.advertising.internal.MRGSAdvertisingActivity;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;

@RunWith(RobolectricTestRunner.class)
public class LegacyActivityTest {

    @Test
    public void showsAStaticAndAVideoCampaign() {
        final Application app = TestSdk.start();
        final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Intent> callbacks = new ArrayList<>();
        // Callbacks are kept in arrival order: index 0 is the static banner and index 1 is the
        // video.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callbacks.add(intent);
            }
        }, new IntentFilter(MRGSAdvertisingActivity.ACTION_CALLBACK));
        final MRGSAdvert statics = MRGSAdvertisingFactory.getMRGSAdvertising();
        final MRGSAdvert videos = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        final Ads staticAds = Ads.of(statics);
        final Ads videoAds = Ads.of(videos);
        statics.loadContent();
        videos.loadContent();
        // Both loads must finish so that 101's banner and 102's video are cached before the
        // activity opens them.
        Ads.until("both loaded", () -> staticAds.loaded > 0 && videoAds.loaded > 0);
        final String host = TestSdk.backend().url();

        // "menu" comes back as the payload field of the iuas_show_campaign request.
        MRGSAdvertisingActivity.showStatic(game, campaign("101", host, "creative_file", "/c/101/banner.png"), true, "menu");
        final Intent staticIntent = shadowOf(game).getNextStartedActivity();
        // Robolectric does not launch started activities, so the activity is built from the intent
        // that showStatic fired.
        final Activity banner = Robolectric.buildActivity(MRGSAdvertisingActivity.class, staticIntent).setup().get();
        assertNotNull(((ImageView) banner.findViewById(R.id.image)).getDrawable());
        assertEquals("menu", TestSdk.request("iuas_show_campaign").field("payload"));
        // A tap on the image closes the activity, opens the campaign link and broadcasts CLICKED
        // as true.
        banner.findViewById(R.id.image).performClick();
        TestSdk.idle();
        assertTrue(banner.isFinishing());
        assertEquals(host + "/store/101", shadowOf(banner).getNextStartedActivity().getDataString());
        assertTrue(callbacks.get(0).getBooleanExtra(MRGSAdvertisingActivity.CLICKED, false));

        final MRGSAdvertisingCampaign video = campaign("102", host, "creative_video_file", "/c/102/ad.mp4");
        // This must be the path where the load stored 102's video: cache/piligrim/102/ad.mp4.
        final String videoPath = new File(app.getCacheDir(), "piligrim/102/ad.mp4").getAbsolutePath();
        // Robolectric decodes no media: the frame the activity sizes the video by
        ShadowMediaMetadataRetriever.addFrame(videoPath, 1, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        MRGSAdvertisingActivity.showVideo(game, video, false, "pause");
        // The video activity stays open after setup, unlike a repeat start.
        final Activity player = Robolectric.buildActivity(MRGSAdvertisingActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        assertFalse(player.isFinishing());
        final VideoView videoView = player.findViewById(R.id.video);
        assertEquals(videoPath, shadowOf(videoView).getVideoPath());
        final View close = player.findViewById(R.id.close_button);
        // The close button starts out GONE.
        assertEquals(View.GONE, close.getVisibility());
        // campaign() sets skip_time to "2", so 2 s of main-looper time make the close button
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("after skip_time", View.VISIBLE, close.getVisibility());
        // Playback is completed before the close, so the second callback reports SKIPPED as false.
        shadowOf(videoView).getOnCompletionListener().onCompletion(new MediaPlayer());
        close.performClick();
        TestSdk.idle();
        assertTrue(player.isFinishing());
        // The second show request at the backend belongs to the video campaign.
        assertEquals("102", TestSdk.request("iuas_show_campaign", 2).field("campaign_id"));
        assertFalse("watched to the end", callbacks.get(1).getBooleanExtra(MRGSAdvertisingActivity.SKIPPED, true));

        // started again by the system, not by showStatic: it closes without showing
        final Activity again = Robolectric.buildActivity(MRGSAdvertisingActivity.class, staticIntent).setup().get();
        // Building from the same intent without a fresh showStatic finishes the activity during
        // setup.
        assertTrue(again.isFinishing());
        // The history for 101 stays at count 1.
        assertEquals("no second show of 101", 1, ((MRGSMap) AdvertHistoryManager.getInstance().getShowedAdverts().get("101")).get("count"));
    }

    /**
     * Builds a campaign with its link at <host>/store/<id>, the creative under fileKey, skip_time
     * "2" and send_time 0.5.
     */
    private static MRGSAdvertisingCampaign campaign(String id, String host, String fileKey, String file) {
        return MRGSAdvertisingCampaign.fromMRGSMap(new MRGSMap("id", id).addObject("link", host + "/store/" + id)
                .addObject(fileKey, host + file).addObject("skip_time", "2").addObject("send_time", 0.5));
    }
}
