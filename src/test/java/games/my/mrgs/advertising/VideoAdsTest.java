/*
 * Plays a video campaign in its VideoAdsController dialog, from start to the end card. Robolectric
 * has no media, so the test makes a MediaPlayer for a 2 s file and hands it to the VideoView's
 * prepared listener. It drives the countdown with main-looper time and ends playback by calling
 * the completion listener. It checks the mute against the music stream volume, the timed show
 * report with the revenue given to onAdLoaded, and the end card click. It also checks the volume
 * restored on close and a tracking link for each step.
 */
package games.my.mrgs.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import backend.Backend;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.MRGServiceImpl;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {

    @Test
    public void playsTheVideoWithMuteCountdownAndEndCard() throws IOException {
        TestSdk.start();
        final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ((MRGServiceImpl) MRGService.getInstance()).onAdLoaded(1.5, "USD", "rewarded_video");
        final MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        final Ads ads = Ads.of(advert);
        advert.loadContent();
        Ads.until("loaded", () -> ads.loaded > 0);

        final AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is the level the mute must restore on close.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        advert.showContent();
        TestSdk.idle();
        final Dialog dialog = ((DialogFragment) game.getFragmentManager().findFragmentByTag("VideoAdsController")).getDialog();
        assertTrue(dialog.isShowing());
        final VideoView video = dialog.findViewById(R.id.video);
        final ShadowVideoView shadowVideo = shadowOf(video);
        final String path = shadowVideo.getVideoPath();
        // The video plays from the cached file of campaign 102.
        assertTrue(path, path.endsWith("/piligrim/102/ad.mp4"));
        // Robolectric plays no media: the player stands for the 2 s file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Prepared here so that the SDK's onPrepared gets a player it can start; it is playing
        // after idle.
        final MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        shadowVideo.getOnPreparedListener().onPrepared(player);
        TestSdk.idle();
        assertTrue(player.isPlaying());

        final View mute = dialog.findViewById(R.id.mute_button);
        assertEquals(View.VISIBLE, mute.getVisibility());
        // Mute drops the music stream to 0.
        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        final TextView close = dialog.findViewById(R.id.close_button);
        // The close button shows the countdown as a single digit from 1 to 3.
        assertTrue("countdown: " + close.getText(), close.getText().toString().matches("[1-3]"));
        close.performClick();
        // A tap during the countdown leaves the dialog open.
        assertTrue("no closing during the countdown", dialog.isShowing());

        // After 1 s the show is sent by timer, at skip_time times send_time according to the
        // assertion's message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final Backend.Request show = TestSdk.request("iuas_show_campaign");
        assertEquals("shown for skip_time * send_time", "1", show.field("sent_by_timer"));
        assertEquals("102", show.field("campaign_id"));
        // adPrice and serverPayload carry campaign 102's values as the backend gives them.
        assertEquals("0.25", show.field("adPrice"));
        assertEquals("sp-102", show.field("serverPayload"));
        assertEquals("1.5", show.field("isrcPrice"));
        assertEquals("USD", show.field("isrcCurrency"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After 2 s in all, the countdown text is empty and the close button works.
        assertEquals("countdown over", "", close.getText().toString());

        // Completion swaps the video for the end card image.
        shadowVideo.getOnCompletionListener().onCompletion(player);
        TestSdk.idle();
        final View endCard = dialog.findViewById(R.id.image);
        assertEquals(View.VISIBLE, endCard.getVisibility());
        assertEquals(View.GONE, video.getVisibility());
        endCard.performClick();
        final Backend.Request click = TestSdk.request("iuas_click_campaign");
        assertEquals("102", click.field("campaign_id"));
        assertEquals("1.5", click.field("isrcPrice"));
        // The end card opens its own link, /store/102/endcard, not the campaign's /store/102.
        assertEquals(TestSdk.backend().url() + "/store/102/endcard", shadowOf(game).getNextStartedActivity().getDataString());

        close.performClick();
        TestSdk.idle();
        assertFalse(dialog.isShowing());
        assertEquals(Boolean.FALSE, ads.finishedSkipped);
        // Closing restores the volume that was set before the mute.
        assertEquals("volume back after the mute", 5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Each playback step fires its own tracking link under /t/102/, and the loop waits for
        // each one in turn.
        for (String link : new String[]{"impression", "start", "mute", "complete", "endcard-click"}) {
            Ads.until("tracking link " + link, () -> TestSdk.backend().requests("t").stream().anyMatch(r -> r.path.equals("/t/102/" + link)));
        }
    }
}
