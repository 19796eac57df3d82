/*
 * Runs one playable ad shown in a DialogFragment. showAds puts the campaign, as JSON, and the
 * payload into the fragment's arguments, and the constructor rebuilds them. onViewCreated loads
 * the local page into a WebView. onPause and onResume stop and restart the skip countdown, with
 * msLeft carrying the remaining time between them. close dismisses the dialog and reports the
 * outcome through a local broadcast.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.internal.CommonEventSender;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.PlayableAdsFragment;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Shows a playable campaign: the unpacked index.html in a WebView over the optional background
 * image. Leaving the page (a link or script opening a web address) counts as the click and opens
 * the campaign link; closing is allowed after the campaign's skip time, counted while shown.
 */
public class PlayableAdsController {

    /**
     * showAds writes these argument keys and the constructor reads them, so they must stay the
     * same on both sides.
     */
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";

    /**
     * The weak reference keeps timer and WebView callbacks from holding a dismissed fragment, so
     * every use checks it for null first.
     */
    private final WeakReference<PlayableAdsFragment> weakFragment;
    private MRGSAdvertisingCampaign campaign;
    private CommonEventSender eventSender;
    private CountDownTimer closeButtonTimer;
    /**
     * The milliseconds left before closing is allowed. It starts at the skip time, shrinks with
     * every tick and stays put while paused.
     */
    private long msLeft;
    private boolean closeButtonEnabled;

    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String placementPayload) {
        if (activity == null || activity.isDestroyed()) {
            MRGSLog.d("MRGSAdvertising showPlayableAds failed, cause: activity is null or destroyed.");
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        DialogFragment fragment = new PlayableAdsFragment();
        Bundle bundle = new Bundle();
        // The campaign goes into the Bundle as a JSON string and is parsed back by the
        // constructor.
        bundle.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        bundle.putString(PAYLOAD_KEY, placementPayload);
        fragment.setArguments(bundle);
        fragment.show(fm, PlayableAdsController.class.getSimpleName());
    }

    public PlayableAdsController(PlayableAdsFragment fragment, Bundle arguments) {
        weakFragment = new WeakReference<>(fragment);
        String strCampaign = arguments.getString(CAMPAIGN_KEY);
        // A missing argument leaves campaign null.
        campaign = strCampaign != null ? MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(strCampaign)) : null;
        if (campaign != null) {
            eventSender = new CommonEventSender(campaign, arguments.getString(PAYLOAD_KEY));
            // A skip time of 5 s gives 5000 ms.
            msLeft = TimeUnit.SECONDS.toMillis(campaign.getSkipSeconds());
        } else {
            MRGSLog.d("PlayableAdsController can not extract campaign from arguments");
            // With no campaign the dialog closes as uncompleted, and the other lifecycle methods
            // return early because campaign stays null.
            close(true);
        }
    }

    public void onViewCreated() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment == null || campaign == null) {
            return;
        }
        File dir = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
        fragment.showProgressBar();
        WebView webView = fragment.getWebView();
        // JavaScript is turned on so the playable page can run its scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PlayableAdsFragment current = weakFragment.get();
                if (current != null) {
                    current.hideProgressBar();
                    // The show event is sent when the page finishes loading, and only while the
                    // fragment still exists.
                    eventSender.onShow(view.getContext());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // file: URLs are the unpacked campaign files and load inside the WebView. Any
                // other address counts as the click and is not loaded here.
                if (url.startsWith("file:")) {
                    return false;
                }
                onClick();
                return true;
            }
        });
        // The background image is shown if one is found in the cache folder; otherwise the
        // background view is hidden.
        Optional<String> background = MRGSAdvertisingUtils.getPlayableAdsBackground(campaign, dir);
        if (background.isPresent()) {
            fragment.showImageBackground(new BitmapDrawable(fragment.getResources(), background.get()));
        } else {
            fragment.hideImageBackground();
        }
        fragment.showAdsFromFilePath(MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(campaign, dir));
    }

    public void onPause() {
        if (closeButtonTimer != null) {
            // Cancelling stops the countdown without touching msLeft, so onResume continues from
            // the last tick.
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    public void onResume() {
        if (campaign == null || closeButtonEnabled) {
            return;
        }
        // A zero skip time, or one that already ran out, enables closing at once without a timer.
        if (msLeft <= 0) {
            enableCloseButton();
            return;
        }
        // The full skip time is the base for the progress bar. msLeft starts at this value and
        // only shrinks, so skipMs is at least msLeft, which is above zero here.
        final long skipMs = TimeUnit.SECONDS.toMillis(campaign.getSkipSeconds());
        // A 16 ms tick gives about 60 progress updates per second.
        closeButtonTimer = new CountDownTimer(msLeft, 16) {
            @Override
            public void onTick(long millisUntilFinished) {
                msLeft = millisUntilFinished;
                PlayableAdsFragment fragment = weakFragment.get();
                if (fragment != null) {
                    // toSeconds truncates and the +1 rounds up, so 4200 ms shows "5" and 999 ms
                    // shows "1".
                    fragment.setCloseButtonText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
                    // The progress is the remaining percentage of the full skip time: 2500 ms of
                    // 5000 gives 50.
                    fragment.setCloseButtonProgress((int) (millisUntilFinished * 100 / skipMs));
                }
            }

            @Override
            public void onFinish() {
                // Zeroing msLeft makes a later onResume enable closing straight away.
                msLeft = 0;
                enableCloseButton();
            }
        }.start();
    }

    public void onCloseButtonClick() {
        // Until the countdown ends, a close tap does nothing.
        if (closeButtonEnabled) {
            close(false);
        }
    }

    public void onBackPressed() {
        // Back follows the same rule as the close button.
        onCloseButtonClick();
    }

    private void onClick() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            // The click is sent before the link is opened, so it still counts if no activity can
            // handle the link, which is only logged.
            eventSender.onClick(fragment.getActivity());
            try {
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getLink())));
            } catch (Exception e) {
                MRGSLog.d("MRGSAdvertising openStoreLink error: " + e);
            }
        }
    }

    private void enableCloseButton() {
        // The flag is set even when the fragment is not attached, so onResume will not start the
        // countdown again.
        closeButtonEnabled = true;
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null && fragment.isAdded()) {
            fragment.setCloseButtonBackground();
        }
    }

    private void close(boolean uncompleted) {
        // The timer is stopped first so that no tick arrives after the dialog is gone.
        onPause();
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            // The activity, read before dismissing, is the context for the local broadcast.
            Activity activity = fragment.getActivity();
            fragment.dismiss();
            Intent broadcast = new Intent("games.my.mrgs.advertising.callback");
            broadcast.putExtra("games.my.mrgs.advertising.callback.skipped", false);
            // uncompleted is true only when the constructor found no campaign, and false for a
            // normal close.
            broadcast.putExtra("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcast);
        }
    }
}
