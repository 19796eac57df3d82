/*
 * Runs one cross-promo advert slot: it asks the server for a campaign, hands a received campaign
 * to the loader to download into the cache directory, then shows it and cleans up after it.
 * Request results come in through processContentCheck or processCampaign, and loader outcomes
 * arrive through the delegate callbacks, which tell the LoadDelegate on the UI thread. Showing
 * registers a one-shot local broadcast receiver and stores the campaign id in the
 * "MRGSAdvertising" preferences before passing control to the playable, video or static
 * controller. The callback broadcast then finishes the campaign, deletes its files and tells the
 * ShowDelegate. Ids that are still stored when the next load starts are reported as closed or
 * crashed campaigns. lastUpdateTime and updateTimeout limit how often server requests are sent.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;
import games.my.mrgs.advertising.internal.controllers.StaticAdsController;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.history.WatchHistory;
import games.my.mrgs.advertising.internal.requests.AdvertisingCheckRequest;
import games.my.mrgs.advertising.internal.requests.AdvertisingTestCheckRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;

/**
 * Implements the loader's delegate, so the loader created in the constructor reports download
 * success or failure back to this instance.
 */
public class MRGSAdvertImpl implements MRGSAdvert, MRGSAdvertisingLoader.MRGSAdvertisingLoadingDelegate {
    @NonNull
    private final Context context;
    @Nullable
    private MRGSAdvert.ShowDelegate showDelegate;
    @Nullable
    private MRGSAdvert.LoadDelegate loadDelegate;
    /**
     * Current campaign: set by processCampaign, and cleared on a failed file check, a loading
     * error, releaseMemory or completion.
     */
    @Nullable
    private MRGSAdvertisingCampaign _campaign;
    private MRGSAdvertisingLoader loader;
    private final int id;
    /**
     * Unix seconds of the last request or loading error. At 0, the first loadContent always sends
     * a request, and the broadcast receiver resets it to 0 so a new request can follow a show at
     * once.
     */
    private int lastUpdateTime = 0;
    /**
     * Minimum gap in seconds between server requests in loadContent.
     */
    private int updateTimeout = 60;
    private boolean onlyVideo;
    /**
     * Sent as the playable-ads flag of every normal check request.
     */
    private boolean html5supported = true;

    public MRGSAdvertImpl(@NonNull Context context, boolean onlyVideo, int id) {
        MRGSLog.vp("MRGSAdvertImpl " + onlyVideo + "id: " + id + "has context: ");
        this.context = context;
        loader = new MRGSAdvertisingLoader(this);
        this.onlyVideo = onlyVideo;
        this.id = id;
    }

    /**
     * Returns true only when the loader reports content and the campaign's files exist in the
     * cache dir. On a failed file check it records a metric, deletes the files and clears the
     * campaign, so later calls return false without checking again.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    public boolean canShowContent() {
        MRGSLog.function();
        if (loader.isContentAvailable() && _campaign != null) {
            if (loader.exists(_campaign, MRGSAdvertisingUtils.getCacheDir(context))) {
                return true;
            } else {
                AdvertisingMetrics.localHashCheckingError(_campaign.getId());
                deleteCampaignResources(_campaign);
                _campaign = null;
            }
        }
        return false;
    }

    @Override
    public void loadContent() {
        MRGSLog.function();
        loadContent(null, null, null);
    }

    /**
     * Null adUnit, instanceId and waterfallId are passed straight to the request builder.
     */
    public void loadContent(@Nullable String adUnit, @Nullable String instanceId, @Nullable String waterfallId) {
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).loadContent();
        MRGSLog.vp("MRGSAdvertImpl.loadContent only video: " + onlyVideo + " id: " + id);
        String showCampaign = getShowCampaign();
        String crashedCampaign = getCrashedCampaign();
        // Ids left from an earlier session are reported and then removed, so each one is reported
        // only once.
        if (showCampaign != null) {
            reportUncompletedCampaign(showCampaign);
            resetShowCampaign();
        }
        if (crashedCampaign != null) {
            reportCampaignCrashed(crashedCampaign);
            resetCampaignWasCrashed();
        }
        // Worked example: lastUpdateTime 1000 and a call at 1030 gives 30 < 60, so no request is
        // sent and the answer comes from local state; a call at 1060 sends one.
        if ((MRGS.timeUnix() - lastUpdateTime) >= updateTimeout) {
            // The time is stamped before the request is queued, so repeated calls inside the
            // window don't queue duplicates.
            lastUpdateTime = MRGS.timeUnix();
            WatchHistory watchHistory = WatchHistory.from(AdvertHistoryManager.getInstance().getShowedAdverts());
            boolean isPortraitOrientation = DeviceUtils.isPortraitOrientation(context);
            // The request is only added to the transfer manager's sending buffer; this method
            // doesn't wait for a response.
            MRGSTransferManager.addToSendingBuffer(new AdvertisingCheckRequest.Builder()
                    .addAdvertisingId(id)
                    .enablePlayableAds(html5supported)
                    .setUserAgent(DeviceUtils.getUserAgent(context).orElse(""))
                    .checkOnlyVideo(onlyVideo)
                    .setAdUnit(adUnit)
                    .setInstanceId(instanceId)
                    .setWaterfallId(waterfallId)
                    .setWatchHistory(watchHistory)
                    .setPortraitOrientation(isPortraitOrientation)
                    .build());
        } else {
            MRGSLog.d("MRGSAdvertImpl.loadContent reached timeout");
            // Inside the window the delegate is called at once on the caller's thread, not posted
            // to the UI thread like the loader callbacks; canShowContent may also drop a campaign
            // whose files fail the check here.
            if (loadDelegate != null) {
                if (canShowContent()) {
                    loadDelegate.onAdvertisingLoaded();
                } else {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        }
    }

    /**
     * Test path: skips the throttle and leaves lastUpdateTime unchanged, but overwrites onlyVideo
     * for every later loadContent call.
     */
    public void loadContentForceCampaign(int campaignId, boolean onlyVideo) {
        MRGSLog.function();
        this.onlyVideo = onlyVideo;
        MRGSLog.vp("MRGSAdvertImpl.loadContentForceCampaign: " + campaignId + " only video: " + onlyVideo + " id: " + id);
        String showCampaign = getShowCampaign();
        String crashedCampaign = getCrashedCampaign();
        if (showCampaign != null) {
            reportUncompletedCampaign(showCampaign);
            resetShowCampaign();
        }
        if (crashedCampaign != null) {
            reportCampaignCrashed(crashedCampaign);
            resetCampaignWasCrashed();
        }
        MRGSTransferManager.addToSendingBuffer(new AdvertisingTestCheckRequest.Builder()
                .addAdvertisingId(id)
                .setCampaignId(campaignId)
                .checkOnlyVideo(onlyVideo)
                .build());
    }

    @Override
    public void onContentLoaded() {
        MRGSLog.vp("MRGSAdvertising content loaded");
        // If the loader says no content is available, no delegate callback is made at all.
        if (loader.isContentAvailable()) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadDelegate != null) {
                        loadDelegate.onAdvertisingLoaded();
                    }
                }
            });
        }
    }

    @Override
    public void onContentLoadingFailed(FileLoader.LoadingStatus status) {
        MRGSLog.error("MRGSAdvertising can not load content " + status);
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadDelegate != null) {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        });
    }

    /**
     * Stamping the time means loadContent calls in the next updateTimeout seconds answer with an
     * error from local state instead of asking the server again.
     */
    public void onLoadingError() {
        _campaign = null;
        lastUpdateTime = MRGS.timeUnix();
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadDelegate != null) {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        });

    }

    /**
     * The image path and size chosen here are only logged; the loader gets the whole campaign and
     * the cache dir.
     */
    public void processCampaign(@Nullable MRGSAdvertisingCampaign campaign) {
        if (campaign != null) {
            this._campaign = campaign;
            MRGSPair<String, String> result = MRGSAdvertisingUtils.getSuitableImagePath(
                    campaign,
                    MRGSDevice.getInstance().getApplicationWidth(),
                    MRGSDevice.getInstance().getApplicationHeight()
            );
            MRGSLog.vp("MRGSAdvertising processContent for campaign: " + result.second + ", id: " + _campaign.getId() + ", url: " + result.first);
            File dir = MRGSAdvertisingUtils.getCacheDir(context);
            loader.loadContent(_campaign, dir);
        } else {
            MRGSLog.vp("MRGSAdvertising processContent for campaign: empty or incorrect");
        }
    }

    /**
     * Parses the server response into a campaign; a null result ends in processCampaign's log-only
     * branch.
     */
    public void processContentCheck(MRGSMap response) {
        MRGSAdvertisingCampaign campaign = MRGSAdvertisingCampaign.fromMRGSMap(response);
        processCampaign(campaign);
    }

    /**
     * Deletes the current campaign's cached files so canShowContent returns false until a new
     * campaign is loaded.
     */
    public void releaseMemory() {
        if (_campaign != null) {
            deleteCampaignResources(_campaign);
            _campaign = null;
        }
    }

    @Override
    public void setLoadDelegate(@Nullable MRGSAdvert.LoadDelegate delegate) {
        this.loadDelegate = delegate;
    }

    @Override
    public void setShowDelegate(@Nullable MRGSAdvert.ShowDelegate delegate) {
        this.showDelegate = delegate;
    }

    @Override
    public void showContent() {
        // An empty ad unit is passed down to the show controllers.
        showContent("");
    }

    @Override
    public void showContent(String adUnit) {
        MRGSLog.function();
        // The receiver is registered before the availability check, so it stays registered even
        // when nothing is shown.
        registerReceiver();
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).showContent();
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (canShowContent() && _campaign != null) {
            // Playable campaigns go to their own controller; video and static types are split in
            // showCampaign.
            if (_campaign.getType() == MRGSAdvertisingCampaign.ContentType.PLAYABLE)
                showPlayableCampaign(activity, adUnit);
            else showCampaign(activity, adUnit);
        }
    }

    // Receives the result of a shown advert and finishes the campaign
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the advert callback action finishes the campaign; the receiver unregisters
            // after any intent, so each registration handles a single broadcast.
            if (intent.getAction() != null && intent.getAction().equals("games.my.mrgs.advertising.callback")) {
                // Resetting to 0 lets the next loadContent send a request without waiting for
                // updateTimeout.
                lastUpdateTime = 0;
                boolean wasUncompleted = intent.getBooleanExtra("games.my.mrgs.advertising.callback.uncompleted", false);
                boolean wasSkipped = intent.getBooleanExtra("games.my.mrgs.advertising.callback.skipped", false);
                campaignComplete(wasSkipped, wasUncompleted);
            }
            unRegisterReceiver();
        }
    };

    private void registerReceiver() {
        // Unregistering first stops repeated showContent calls from registering the receiver
        // twice.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        IntentFilter mIntentFilter = new IntentFilter("games.my.mrgs.advertising.callback");
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, mIntentFilter);
    }

    private void unRegisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    private void showCampaign(Activity paramActivity, String adUnit) {
        // The id is stored before the advert starts, so if it never completes, the next load finds
        // the id and reports it.
        saveShowCampaign();

        if (_campaign.getType().equals(MRGSAdvertisingCampaign.ContentType.VIDEO)) {
            // Each impression link is only logged as valid or invalid; every link, invalid ones
            // included, is then passed to the tracking manager.
            for (String link : _campaign.getImpressionLinks()) {
                if (Patterns.WEB_URL.matcher(link).matches()) {
                    Log.w("Cross-promo", "ImpressionLinks will be sent: " + link);
                } else {
                    Log.w("Cross-promo", "ImpressionLinks error, invalid link: " + link);

                }
            }
            AdTrackingLinkManager.INSTANCE.addLinks(paramActivity, _campaign.getImpressionLinks());
            VideoAdsController.showAds(paramActivity, _campaign, adUnit);
        } else {
            StaticAdsController.showAds(paramActivity, _campaign, adUnit);
        }
    }

    private void campaignComplete(boolean wasSkipped, boolean wasUncompleted) {
        if (_campaign != null) {
            // For an uncompleted show the stored id is kept, so the next loadContent reports it
            // through appWasClosed.
            if (!wasUncompleted)
                resetShowCampaign();

            final String campaignId = _campaign.getId();
            MRGSLog.vp("MRGSAdvertising campaignComplete id: " + campaignId + " skipped: " + wasSkipped);

            // Files are deleted and the delegate is told before the field is cleared, so the
            // campaign is still in place during the callback.
            deleteCampaignResources(_campaign);
            if (showDelegate != null) {
                showDelegate.onAdvertisingFinished(wasSkipped);
            }
            _campaign = null;
        } else {
            // Without a campaign the ShowDelegate is still told, so a show is always answered.
            if (showDelegate != null)
                showDelegate.onAdvertisingFinished(wasSkipped);
        }
    }


    private void deleteCampaignResources(@NonNull MRGSAdvertisingCampaign advert) {
        File dir = MRGSAdvertisingUtils.getCacheDir(context);
        loader.removeContent(advert, dir);
    }

    private String getCrashedCampaign() {
        // Reads from the shared "MRGSAdvertising" preferences file and returns null when no
        // crashed id is stored.
        MRGSSharedPreferences prefs = MRGSSharedPreferences.newInstance(context,
                "MRGSAdvertising");
        return prefs.getString("MRGSAdvertisingCampaignCrash", null);
    }

    private String getShowCampaign() {
        MRGSSharedPreferences prefs = MRGSSharedPreferences.newInstance(context,
                "MRGSAdvertising");
        return prefs.getString("MRGSAdvertisingShowCampaign", null);
    }

    private void reportCampaignCrashed(@NonNull String campaignId) {
        MRGSLog.function();
        AdvertisingMetrics.appCrashed(campaignId);
    }

    private void reportUncompletedCampaign(@NonNull String campaignId) {
        MRGSLog.function();
        AdvertisingMetrics.appWasClosed(campaignId);
    }

    private void saveShowCampaign() {
        // Does nothing when there is no current campaign, so no id is stored.
        String campaignId = _campaign != null ? _campaign.getId() : null;

        if (campaignId != null) {
            SharedPreferences prefs = MRGSSharedPreferences.newInstance(context,
                    "MRGSAdvertising");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("MRGSAdvertisingShowCampaign", campaignId);
            editor.apply();
        }
    }

    private void resetShowCampaign() {
        SharedPreferences prefs = MRGSSharedPreferences.newInstance(context,
                "MRGSAdvertising");
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("MRGSAdvertisingShowCampaign");
        // apply writes the change in the background, so a process killed right afterwards may keep
        // the old value.
        editor.apply();
    }

    private void resetCampaignWasCrashed() {
        SharedPreferences prefs = MRGSSharedPreferences.newInstance(context,
                "MRGSAdvertising");
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("MRGSAdvertisingCampaignCrash");
        editor.apply();
    }

    private void showPlayableCampaign(@NonNull Activity paramActivity, String adUnit) {
        // Playable adverts store their id too, so the close and crash reporting in loadContent
        // covers them as well.
        saveShowCampaign();

        PlayableAdsController.showAds(paramActivity, _campaign, adUnit);
    }
}
