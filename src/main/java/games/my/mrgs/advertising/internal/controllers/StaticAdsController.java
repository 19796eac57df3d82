/*
 * Shows a static image campaign in a dialog fragment and reports how it ends. showAds stores the
 * campaign as JSON in the fragment's arguments. The fragment builds the controller from them and
 * passes on its view creation, resume, image tap, close button and back press. The image is
 * decoded off the main thread and scaled to the screen, and a timer of the campaign's skip
 * seconds, started on resume, enables closing. Every exit goes through close, which cancels the
 * timer, dismisses the dialog and sends a local broadcast saying whether the ad ran to a normal
 * end.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.CommonEventSender;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.StaticAdsFragment;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Shows a static campaign: the cached image fitted into the screen, a tap opens the campaign link,
 * the close button appears after the campaign's skip time.
 */
public class StaticAdsController {

    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";

    /**
     * Held weakly so the controller keeps no dismissed fragment alive; every use reads it again
     * and checks for null.
     */
    private final WeakReference<StaticAdsFragment> weakFragment;
    private MRGSAdvertisingCampaign campaign;
    private CommonEventSender eventSender;
    private CountDownTimer closeButtonTimer;
    /**
     * Set only when the skip timer ends; until then the close button and back press do nothing.
     */
    private boolean closeButtonEnabled;

    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String placementPayload) {
        if (activity == null || activity.isDestroyed()) {
            MRGSLog.d("MRGSAdvertising showStaticAds failed, cause: activity is null or destroyed.");
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        DialogFragment fragment = new StaticAdsFragment();
        Bundle bundle = new Bundle();
        // The campaign travels as a JSON string so the constructor can rebuild it from the
        // arguments Bundle, which a recreated fragment also gets back.
        bundle.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        bundle.putString(PAYLOAD_KEY, placementPayload);
        fragment.setArguments(bundle);
        fragment.show(fm, StaticAdsController.class.getSimpleName());
    }

    public StaticAdsController(StaticAdsFragment fragment, Bundle arguments) {
        weakFragment = new WeakReference<>(fragment);
        String strCampaign = arguments.getString(CAMPAIGN_KEY);
        // A missing or unreadable campaign leaves campaign null, which makes onViewCreated and
        // onResume return at once, and the dialog is closed as uncompleted.
        campaign = strCampaign != null ? MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(strCampaign)) : null;
        if (campaign != null) {
            eventSender = new CommonEventSender(campaign, arguments.getString(PAYLOAD_KEY));
        } else {
            MRGSLog.d("StaticAdsController can not extract campaign from arguments");
            close(true);
        }
    }

    public void onViewCreated() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment == null || campaign == null) {
            return;
        }
        final String path = MRGSAdvertisingUtils.getImageLocalFilePath(campaign, MRGSAdvertisingUtils.getCacheDir(fragment.getActivity()));
        // File reading and decoding run in the background; a file whose bounds come out empty
        // yields no bitmap, and the callback below treats that as a load failure.
        MRGSThreadUtil.invokeInBackground(() -> {
            Rect size = MRGSImageUtils.getBitmapSize(path);
            if (size.isEmpty()) {
                return null;
            }
            return MRGSImageUtils.loadScaledBitmapFromFilePath(path, size.width(), size.height(),
                    MRGSDevice.getInstance().getScreenWidth(), MRGSDevice.getInstance().getScreenHeight()).orElse(null);
        }, optBitmap -> {
            // The fragment is looked up again because it may have been dismissed or detached while
            // the image loaded.
            StaticAdsFragment current = weakFragment.get();
            if (current == null || !current.isAdded()) {
                return;
            }
            if (!optBitmap.isPresent()) {
                AdvertisingMetrics.contentLoadingError(campaign.getId());
                close(true);
                return;
            }
            Bitmap bitmap = optBitmap.get();
            current.showImageAdDrawable(new BitmapDrawable(current.getResources(), bitmap));
            // Placed once the dialog has been laid out, as the fit is computed from the root's size.
            current.getView().post(() -> current.positionImageView(bitmap.getWidth(), bitmap.getHeight()));
            // The show event is sent only after the image is set, so a failed load never counts as
            // shown.
            eventSender.onShow(current.getActivity());
        });
    }

    public void onResume() {
        // The guard keeps a second resume from starting another timer or restarting one that
        // already finished.
        if (campaign == null || closeButtonEnabled || closeButtonTimer != null) {
            return;
        }
        // Example: 5 skip seconds give 5000 ms; with the interval equal to the total, onTick has
        // nothing to do and only onFinish matters, and 0 seconds finish at start.
        long ms = TimeUnit.SECONDS.toMillis(campaign.getSkipSeconds());
        closeButtonTimer = new CountDownTimer(ms, ms) {
            @Override
            public void onTick(long msLeft) {
            }

            @Override
            public void onFinish() {
                closeButtonEnabled = true;
                StaticAdsFragment fragment = weakFragment.get();
                if (fragment != null) {
                    fragment.showCloseButton();
                }
            }
        }.start();
    }

    public void onImageClick() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null && eventSender != null) {
            // The click is sent before the link opens, so it counts even when no app can handle
            // the link; that failure is only logged.
            eventSender.onClick(fragment.getActivity());
            try {
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getLink())));
            } catch (Exception e) {
                MRGSLog.d("MRGSAdvertising openStoreLink error: " + e);
            }
        }
    }

    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
    }

    /**
     * Back follows the close button's rule, so the dialog can't be left before the skip time.
     */
    public void onBackPressed() {
        onCloseButtonClick();
    }

    /**
     * uncompleted is true when the campaign couldn't be read or its image couldn't be loaded, and
     * false for a close by the user; skipped is always false here.
     */
    private void close(boolean uncompleted) {
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
        }
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            // The activity is read before dismiss so the broadcast still has its context as the
            // dialog goes.
            Activity activity = fragment.getActivity();
            fragment.dismiss();
            Intent broadcast = new Intent("games.my.mrgs.advertising.callback");
            broadcast.putExtra("games.my.mrgs.advertising.callback.skipped", false);
            broadcast.putExtra("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcast);
        }
    }
}
