/*
 * Runs a full-screen video ad inside a dialog fragment. showAds packs the campaign and placement
 * payload into the fragment's arguments, and the constructor rebuilds them from that bundle. The
 * public on… methods take lifecycle, player, touch and button events. Playback resumes by seeking
 * to a saved position and starting in the seek-complete callback. Two countdown timers gate the
 * close button and a "show completed" event; they are cancelled on pause and rebuilt from the
 * remaining time on resume. Closing restores the music volume, dismisses the fragment, reports the
 * position and sends a local broadcast.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.VideoAdsFragment;
import games.my.mrgs.advertising.internal.VideoEventSender;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class VideoAdsController implements MediaPlayer.OnSeekCompleteListener {

    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";

    /**
     * Held weakly so the controller does not keep the fragment alive; every UI step re-reads it
     * and is skipped once it is gone.
     */
    private WeakReference<VideoAdsFragment> weakFragment;
    private MRGSAdvertisingCampaign campaign;
    private VideoEventSender eventSender;

    private String videoLink;
    private String bannerLink;

    /**
     * Set only after the companion image is decoded and handed to the fragment; volatile so that
     * write is seen across threads when the video completes.
     */
    private volatile boolean hasBanner = false;

    private int volume = 0;
    /**
     * Playback position in milliseconds to seek to when the player is next prepared, rounded down
     * to a whole second by saveCurrentPosition and reset to 0 on completion.
     */
    private int stopPosition = 0;
    private int skipSeconds;
    /**
     * Close-button seconds still to wait after a pause; 0 until the first pause, so the first
     * countdown uses skipSeconds instead.
     */
    private int secondsLeft;

    /**
     * Wall-clock millisecond time before which video taps are ignored.
     */
    private long disableClicksUntil;
    private CountDownTimer closeButtonTimer;

    private boolean closeButtonEnabled;
    private boolean videoComplete;
    private boolean bannerClickEnabled;

    private AudioManager audioManager;

    private CountDownTimer sendCampaignShowEventTimer;
    /**
     * Whole seconds left before the show event fires, kept current by the timer's ticks so a pause
     * can resume from it; 0 means already sent or not wanted.
     */
    private int sendingShowEventCountdown;

    private MediaPlayer mediaPlayer;

    /**
     * Does nothing, apart from logging, for a null or destroyed activity; otherwise the campaign
     * travels as a JSON string, so the controller gets its own copy rebuilt from the arguments.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String placementPayload) {
        if (activity == null) {
            MRGSLog.d("MRGSAdvertising showVideoAds failed, cause: activity is null.");
            return;
        }
        if (activity.isDestroyed()) {
            String message = activity.getClass().getName() + " is broken (isDestroyed). Impossible to attach video to destroyed activity.";
            MRGSLog.d("MRGSAdvertising showVideoAds failed, cause: " + message);
            return;
        }

        FragmentManager fm = activity.getFragmentManager();
        DialogFragment fragment = new VideoAdsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        bundle.putString(PAYLOAD_KEY, placementPayload);
        fragment.setArguments(bundle);

        fragment.show(fm, VideoAdsController.class.getSimpleName());
    }

    /**
     * On a missing or unparsable campaign it closes at once as uncompleted; eventSender then stays
     * null, which is why later steps check it. Example of the show-event delay: 10 skip seconds
     * and a send time of 0.5 give 5 seconds, with the (int) cast truncating.
     */
    public VideoAdsController(VideoAdsFragment fragment, Bundle savedInstance) {
        weakFragment = new WeakReference<>(fragment);

        String strCampaign = savedInstance.getString(CAMPAIGN_KEY);
        if (strCampaign == null) {
            MRGSLog.d("VideoAdsController can not extract campaign from intent");
            close(true);
            return;
        }
        String payload = savedInstance.getString(PAYLOAD_KEY);

        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(strCampaign));
        if (campaign != null) {
            eventSender = new VideoEventSender(campaign, payload);

            skipSeconds = campaign.getSkipSeconds();
            sendingShowEventCountdown = (int) (skipSeconds * campaign.getSendTime());

            long clickableEventDelay = TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
            disableClicksUntil = System.currentTimeMillis() + clickableEventDelay;

            videoLink = campaign.getLink();
            bannerLink = campaign.getCompanionClickThrough();
        } else {
            MRGSLog.d("VideoAdsController can not extract campaign from json");
            close(true);
        }
    }

    /**
     * Starting here rather than in startVideo means playback begins only after the seek to
     * stopPosition has landed.
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        try {
            mediaPlayer.start();
        } catch (Exception e) {
            MRGSLog.vp("startVideo: " + e.getMessage());
        }
    }

    /**
     * The show-event timer is only built here, not started, so its countdown begins in
     * onVideoPrepared. The mute button reflects the device's current music volume.
     */
    public void onViewCreated() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            if (sendingShowEventCountdown > 0) {
                createSendShowEventTimer(sendingShowEventCountdown);
            }
            initAudio();
            if (isMuted()) {
                fragment.showMuteddButton();
            } else {
                fragment.showUnmutedButton();
            }
            loadData();
        }
    }

    /**
     * With no configured skip time, the video length is used, rounded up: 12,300 ms gives 12.3,
     * and then 13 seconds. A resumed video continues the close countdown from secondsLeft. The
     * show timer is rebuilt from the remaining countdown, so a re-prepare after a pause carries on
     * rather than restarting.
     */
    public void onVideoPrepared(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        mediaPlayer.setOnSeekCompleteListener(this);
        startVideo();
        showMuteButton();

        if (skipSeconds == 0) {
            float seconds = (float) mediaPlayer.getDuration() / 1000;
            skipSeconds = (int) Math.ceil(seconds);
        }
        if (!closeButtonEnabled && !videoComplete && skipSeconds > 0) {
            int secondsLeft = this.secondsLeft > 0 ? this.secondsLeft : skipSeconds;
            createCloseButtonTimer(secondsLeft);
            showCloseButton();
            closeButtonTimer.start();
        }
        cancelSendShowEventTimer();
        if (sendingShowEventCountdown > 0) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }
    }

    /**
     * setCloseButtonBackground also sets closeButtonEnabled, so close works from here even if its
     * countdown never ran. Clearing mediaPlayer makes later position reports 0.
     */
    public void onVideoComplete(MediaPlayer mediaPlayer) {
        videoComplete = true;
        if (hasBanner) {
            hideMuteButton();
            showImageBanner();
            hideVideoView();
        }
        showCloseButton();
        setCloseButtonBackground();
        if (eventSender != null) {
            eventSender.onVideoCompleted(MRGService.getAppContext());
        }
        this.mediaPlayer = null;
        stopPosition = 0;
    }

    /**
     * Returns false, reporting the error as not handled by this method.
     */
    public boolean onVideoError(MediaPlayer mediaPlayer, int what, int extra) {
        if (eventSender != null) {
            String message = "MediaPlayer error with what: " + what + " and extra: " + extra;
            eventSender.onVideoError(MRGService.getAppContext(), message);
        }
        return false;
    }

    /**
     * bannerClickEnabled is cleared on the first accepted tap and set again only in onResume, so
     * at most one video click is sent per resume, and none before the click delay has passed.
     */
    public void onVideoTouch() {
        if (System.currentTimeMillis() >= disableClicksUntil && bannerClickEnabled) {
            bannerClickEnabled = false;
            VideoAdsFragment fragment = weakFragment.get();
            if (fragment != null) {
                if (eventSender != null) {
                    eventSender.onClickVideo(fragment.getActivity());
                }
                openStoreLink(fragment, videoLink);
            }
        }
    }

    /**
     * Falls back to the video link when the companion link is empty or fails validation. Unlike
     * video taps, image clicks have no delay or one-shot gate.
     */
    public void onImageClick() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            if (eventSender != null) {
                eventSender.onClickBanner(fragment.getActivity());
            }
            String banner = !MRGSStringUtils.isEmpty(bannerLink) && MRGSAdvertisingUtils.validateLink(bannerLink) ? bannerLink : videoLink;
            openStoreLink(fragment, banner);
        }
    }

    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
    }

    /**
     * Only muting is reported to the event sender; unmuting sends nothing.
     */
    public void onMuteButtonClick() {
        if (isMuted()) {
            unMuteAudio();
        } else {
            muteAudio();
            if (eventSender != null) {
                eventSender.onMuteVideo(MRGService.getAppContext());
            }
        }
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    /**
     * Saving the position after cancelling the timers leaves secondsLeft and the last ticked show
     * countdown for onResume to rebuild from.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
        saveCurrentPosition();
        if (eventSender != null) {
            eventSender.onPauseVideo();
        }
    }

    public void onResume() {
        bannerClickEnabled = true;
        // Timers are cancelled on pause; recreate them so the countdown appears continuous.
        if (closeButtonTimer == null && secondsLeft > 0) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }
        // If the timer already exists from onViewCreated but was not started, this branch is
        // skipped and the timer waits for onVideoPrepared.
        if (sendCampaignShowEventTimer == null && sendingShowEventCountdown > 0) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }
        if (eventSender != null) {
            eventSender.onStartVideo(MRGService.getAppContext());
        }
    }

    /**
     * Nulling after cancel is what lets onResume and the create methods build a fresh timer.
     */
    private void cancelSendShowEventTimer() {
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.cancel();
            sendCampaignShowEventTimer = null;
        }
    }

    private void cancelCloseButtonTimer() {
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    private void showCloseButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
        }
    }

    private void setCloseButtonProgress(int progress) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonProgress(progress);
        }
    }

    private void setCloseButtonText(String text) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonText(text);
        }
    }

    private void hideVideoView() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideVideoView();
        }
    }

    private void hideMuteButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideMuteButton();
        }
    }

    private void showImageBanner() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null && hasBanner) {
            fragment.showImageBanner();
        }
    }

    private void showMuteButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMuteButton();
        }
    }

    /**
     * Besides changing the button's look, this is the one place closeButtonEnabled becomes true,
     * from the timer's finish or from video completion.
     */
    private void setCloseButtonBackground() {
        closeButtonEnabled = true;
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    /**
     * The seek's completion triggers onSeekComplete, which starts playback; a failed seek is only
     * logged, so playback does not start.
     */
    private void startVideo() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(stopPosition);
            } catch (Exception e) {
                MRGSLog.vp("seekTo: " + e.getMessage());
            }
        }
    }

    /**
     * Runs the volume restore first so a muted ad never leaves the device silent. The completion
     * report here passes false, while the show timer passes true. The broadcast always marks the
     * ad as not skipped; uncompleted is true only on the constructor's failure path.
     */
    private void close(boolean uncompleted) {
        unMuteAudio();

        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();
            if (eventSender != null) {
                eventSender.onShowCompleted(fragment.getActivity(), currentVideoPositionSeconds(), false);
            }
            Intent broadcast = new Intent("games.my.mrgs.advertising.callback");
            broadcast.putExtra("games.my.mrgs.advertising.callback.skipped", false);
            broadcast.putExtra("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(broadcast);
        }
    }

    /**
     * Catches failures of the view intent, such as no app to handle the link, and logs them, so a
     * bad link leaves the ad open.
     */
    private void openStoreLink(@NonNull VideoAdsFragment fragment, @NonNull String link) {
        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            fragment.startActivity(webIntent);
        } catch (ActivityNotFoundException e) {
            MRGSLog.d("MRGSAdvertising openStoreLink error: browser not found");
        } catch (Exception e) {
            MRGSLog.d("MRGSAdvertising openStoreLink error: " + e);
        }
    }

    /**
     * Ticks every 16 ms, about 60 per second, so the progress ring moves smoothly. Does nothing if
     * a timer already exists, so callers must cancel first to change the length.
     */
    private void createCloseButtonTimer(int secondsLeft) {
        if (closeButtonTimer == null) {
            long ms = TimeUnit.SECONDS.toMillis(secondsLeft);
            closeButtonTimer = new CountDownTimer(ms, 16) {
                @Override
                public void onTick(long msLeft) {
                    setCloseButtonCountdown(msLeft);
                }

                @Override
                public void onFinish() {
                    setCloseButtonBackground();
                }
            };
        }
    }

    /**
     * The label is the floored seconds plus one, so it counts down to 1, not 0. Example: 4,200 ms
     * left of a 5-second skip gives text "5" and progress 4200 / 5000 × 100 = 84. Each tick also
     * keeps close disabled until the timer finishes.
     */
    private void setCloseButtonCountdown(long msLeft) {
        if (videoComplete) {
            return;
        }

        long seconds = TimeUnit.MILLISECONDS.toSeconds(msLeft);
        int progress = (int) ((msLeft / (float) TimeUnit.SECONDS.toMillis(skipSeconds)) * 100);
        closeButtonEnabled = false;
        setCloseButtonText(String.valueOf(seconds + 1));
        setCloseButtonProgress(progress);
    }

    private void createSendShowEventTimer(int secondsLeft) {
        long ms = TimeUnit.SECONDS.toMillis(secondsLeft);
        if (sendCampaignShowEventTimer == null) {
            // Not started here; callers start it, so when made from onViewCreated it counts down
            // only once the video is prepared.
            sendCampaignShowEventTimer = new CountDownTimer(ms, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(long msLeft) {
                    // toSeconds floors, so 4,999 ms is stored as 4; after a pause the event may
                    // fire up to a second early.
                    sendingShowEventCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(msLeft);
                }

                @Override
                public void onFinish() {
                    sendingShowEventCountdown = 0;
                    if (eventSender != null) {
                        eventSender.onShowCompleted(MRGService.getAppContext(), currentVideoPositionSeconds(), true);
                    }
                }
            };
        }
    }

    /**
     * The image is decoded in the background while the video is handed to the fragment straight
     * away. The banner only replaces the video if decoding finishes and sets hasBanner before
     * completion.
     */
    private void loadData() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            File path = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
            String filePathVideo = MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, path);
            Optional<String> optFilePathImage = Optional.ofNullable(MRGSAdvertisingUtils.getImageLocalFilePath(campaign, path));
            if (optFilePathImage.isPresent()) {
                loadImageBannerFromPath(optFilePathImage.get());
            }
            MRGSLog.vp("VideoAdsController show campaign id: " + campaign.getId() + " video path: " + filePathVideo);
            MRGSLog.vp("VideoAdsController show campaign id: " + campaign.getId() + " image path: " + optFilePathImage.orElse("none"));
            fragment.showVideoAdFromPath(filePathVideo);
        }
    }

    /**
     * The image is scaled against the screen size from its stored bounds. An empty result comes
     * from empty bounds, a gone fragment, or a failed scaled load.
     */
    private Callable<Optional<BitmapDrawable>> createLoadingImageTask(String filePath) {
        return new Callable<Optional<BitmapDrawable>>() {
            @Override
            public Optional<BitmapDrawable> call() throws Exception {
                VideoAdsFragment fragment = weakFragment.get();
                Rect size = MRGSImageUtils.getBitmapSize(filePath);
                if (!size.isEmpty() && fragment != null) {
                    int screenWidth = MRGSDevice.getInstance().getScreenWidth();
                    int screenHeight = MRGSDevice.getInstance().getScreenHeight();
                    Optional<Bitmap> optBitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(filePath, size.width(), size.height(), screenWidth, screenHeight);
                    if (optBitmap.isPresent()) {
                        return Optional.of(new BitmapDrawable(fragment.getActivity().getResources(), optBitmap.get()));
                    }
                }
                return Optional.empty();
            }
        };
    }

    private void loadImageBannerFromPath(String filePath) {
        // An empty outer result is reported as a content-loading error. An empty inner result, an
        // image that could not be built, is silently ignored and leaves hasBanner false.
        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(filePath), optDrawable -> {
            if (optDrawable.isPresent()) {
                VideoAdsFragment fragment = weakFragment.get();
                Optional<BitmapDrawable> drawable = optDrawable.get();
                if (fragment != null && drawable.isPresent()) {
                    hasBanner = true;
                    fragment.showImageAdDrawable(drawable.get());
                }
            } else {
                AdvertisingMetrics.contentLoadingError(campaign.getId());
            }
        });
    }

    /**
     * Records the starting music volume so unmuting and closing can restore it.
     */
    private void initAudio() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            audioManager = (AudioManager) fragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
    }

    /**
     * Reads the volume again just before zeroing it, so a change made during playback is what gets
     * restored.
     */
    private void muteAudio() {
        if (audioManager != null) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }

        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMuteddButton();
        }
    }

    private void unMuteAudio() {
        // A saved volume of 0, as when the device was already silent at start, is never written
        // back, leaving the stream as it is.
        if (audioManager != null && volume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }

        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showUnmutedButton();
        }
    }

    /**
     * Returns the player's position as MediaPlayer reports it, in milliseconds, falling back to
     * stopPosition if the query throws, and 0 when no player is held.
     */
    private long currentVideoPositionSeconds() {
        long toReturn = 0;
        if (mediaPlayer != null) {
            int position;
            try {
                position = mediaPlayer.getCurrentPosition();
            } catch (Throwable e) {
                position = stopPosition;
            }
            toReturn = position;
        }
        return toReturn;
    }

    private void saveCurrentPosition() {
        if (mediaPlayer != null) {
            try {
                int currentPosition = mediaPlayer.getCurrentPosition();
                // Rounds down to a whole second: 7,450 ms becomes 7,000, and with a 10-second skip
                // secondsLeft becomes 10 − 7 = 3.
                stopPosition = currentPosition - (currentPosition % 1000);
                secondsLeft = skipSeconds - (int) (stopPosition * 0.001);
            } catch (Exception e) {
                MRGSLog.vp("saveCurrentPosition: " + e.getMessage());
            }
        }
    }

    /**
     * Without an AudioManager the ad counts as unmuted.
     */
    private boolean isMuted() {
        if (audioManager != null) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            return currentVolume == 0;
        }
        return false;
    }
}
