/*
 * Wraps the AppsFlyer SDK singleton for the analytics module. init must run first: it stores the
 * application context the other calls pass to AppsFlyer, applies debug, anonymity, invite link and
 * wait-for-user-id settings, and starts the SDK with a listener that forwards attribution results
 * to the game's listener. The customer user id comes from setCustomerUserId or, when the params
 * ask for it, from the device's OpenUDID, and applyCustomerUserId picks how AppsFlyer receives it.
 * Purchases, subscriptions and trials become value maps under AppsFlyer's key names and go out
 * through sendEvent.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.deeplink.DeepLinkListener;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The AppsFlyer SDK as the module uses it: set up from MRGSAppsFlyerParams, given the MRGS user id
 * as customer user id (unless the device id or a forced id takes its place), and sent the events,
 * purchases, subscriptions and trials under AppsFlyer's own event and value names.
 */
final class AppsFlyerImpl extends MRGSAppsFlyer {
    /**
     * AppsFlyer's predefined event and value names, used by the purchase, subscription and trial
     * methods to build their maps.
     */
    private static final String EVENT_PURCHASE = "af_purchase";
    private static final String EVENT_SUBSCRIBE = "af_subscribe";
    private static final String EVENT_START_TRIAL = "af_start_trial";
    private static final String VALUE_CONTENT_ID = "af_content_id";
    private static final String VALUE_ORDER_ID = "af_order_id";
    private static final String VALUE_CURRENCY = "af_currency";
    private static final String VALUE_QUANTITY = "af_quantity";
    private static final String VALUE_REVENUE = "af_revenue";

    /**
     * Null until init; getAppsFlyerId returns an empty string while it is.
     */
    private Context context;
    private boolean waitForCustomerUserId;
    private boolean isUnifiedDeepLinkingEnabled;
    private MRGSAppsFlyerConversionListener conversionListener;

    void setCollectOaid(boolean collectOaid) {
        AppsFlyerLib.getInstance().setCollectOaid(collectOaid);
    }

    void init(@NonNull Context context, @NonNull MRGSAppsFlyerParams params, boolean isAnonymized) {
        // The application context is kept instead of the caller's, so no activity is held past its
        // life.
        this.context = context.getApplicationContext();
        final AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        appsFlyer.setDebugLog(params.isDebuggable());
        appsFlyer.anonymizeUser(isAnonymized);
        if (MRGSStringUtils.isNotEmpty(params.getAppInviteOneLink())) {
            appsFlyer.setAppInviteOneLink(params.getAppInviteOneLink());
        }
        waitForCustomerUserId = params.getWaitForCustomerUserIdEnabled();
        // Set before appsFlyer.init below, since this mode holds the SDK's launch back until a
        // customer user id is given.
        appsFlyer.waitForCustomerUserId(waitForCustomerUserId);
        isUnifiedDeepLinkingEnabled = params.isUnifiedDeepLinkingEnabled();
        appsFlyer.init(params.getDevKey(), new ConversionListener(), this.context);

        // Turning off the inherited isMRGSUserIdEnabled makes later setCustomerUserId calls do
        // nothing, so the device id, delivered later through the callback, stays the customer user
        // id.
        if (params.shouldUseDeviceIdAsUserId()) {
            isMRGSUserIdEnabled = false;
            MRGSDevice.getInstance().getOpenUDID(this::applyCustomerUserId);
        }
    }

    void start(@NonNull Activity activity) {
        AppsFlyerLib.getInstance().start(activity);
    }

    /**
     * Logs one more session of the app's run.
     */
    void trackTotalSession() {
        AppsFlyerLib.getInstance().logSession(context);
    }

    /**
     * The MRGS user id, unless a forced id or the device id is used instead.
     */
    void setCustomerUserId(@NonNull String id) {
        if (isMRGSUserIdEnabled) {
            applyCustomerUserId(id);
        }
    }

    private void applyCustomerUserId(String id) {
        if (waitForCustomerUserId) {
            // In wait mode the id must come through setCustomerIdAndLogSession, which sets it and
            // releases the held-back session in one call; otherwise the id is only set.
            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(id, context);
        } else {
            AppsFlyerLib.getInstance().setCustomerUserId(id);
        }
    }

    /**
     * Unlike a subscription, a purchase also sends a quantity; a trial sends only the sku and
     * order id.
     */
    void sendPurchase(@NonNull String sku, String orderId, String currency, int quantity, double revenue) {
        final Map<String, Object> values = new HashMap<>();
        values.put(VALUE_CONTENT_ID, sku);
        values.put(VALUE_ORDER_ID, orderId);
        values.put(VALUE_CURRENCY, currency);
        values.put(VALUE_QUANTITY, quantity);
        values.put(VALUE_REVENUE, revenue);
        sendEvent(EVENT_PURCHASE, values);
    }

    void sendSubscription(@NonNull SubscriptionEvent event) {
        final Map<String, Object> values = new HashMap<>();
        values.put(VALUE_CONTENT_ID, event.sku);
        values.put(VALUE_ORDER_ID, event.transactionId);
        values.put(VALUE_CURRENCY, event.currency);
        values.put(VALUE_REVENUE, event.revenue);
        sendEvent(EVENT_SUBSCRIBE, values);
    }

    void sendTrial(@NonNull TrialEvent event) {
        final Map<String, Object> values = new HashMap<>();
        values.put(VALUE_CONTENT_ID, event.sku);
        values.put(VALUE_ORDER_ID, event.transactionId);
        sendEvent(EVENT_START_TRIAL, values);
    }

    @NonNull
    @Override
    public String getAppsFlyerId() {
        // Empty before init, when no context is stored yet.
        return context != null ? AppsFlyerLib.getInstance().getAppsFlyerUID(context) : "";
    }

    @NonNull
    @Override
    public String getCustomerUserId() {
        // Empty when AppsFlyer holds no customer user id yet.
        final String id = AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID);
        return id != null ? id : "";
    }

    /**
     * Text that isn't a JSON object sends the event without values.
     */
    @Override
    public void sendEvent(@NonNull String eventName, String jsonString) {
        final Map<String, Object> values = new HashMap<>();
        final MRGSMap map = MRGSJson.mapWithString(jsonString);
        if (map != null) {
            // Keys are converted with String.valueOf; example: {"level": 3} sends one value
            // "level" = 3.
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                values.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        sendEvent(eventName, values);
    }

    @Override
    public void sendEvent(@NonNull String eventName, Map<String, ?> eventValues) {
        MRGSLog.vp(TAG + " sendEvent: " + eventName + " " + eventValues);
        // AppsFlyer gets a new map copied from the values, and a null map becomes an empty one, so
        // the caller's map is never handed on.
        AppsFlyerLib.getInstance().logEvent(context, eventName,
                eventValues != null ? new HashMap<String, Object>(eventValues) : new HashMap<String, Object>());
    }

    @Override
    public void setConversionListener(@NonNull MRGSAppsFlyerConversionListener listener) {
        // The listener is read when each result arrives, so one set after init still gets later
        // results; with none set, results are dropped.
        conversionListener = listener;
    }

    /**
     * Deep links come only with unified deep linking on.
     */
    @Override
    public void setDeepLinkListener(DeepLinkListener listener) {
        if (isUnifiedDeepLinkingEnabled) {
            AppsFlyerLib.getInstance().subscribeForDeepLink(listener);
        } else {
            MRGSLog.d(TAG + " setDeepLinkListener ignored: unified deep linking is disabled");
        }
    }

    /**
     * Hands AppsFlyer's attribution results to the listener set by the game, by campaign id.
     */
    private final class ConversionListener implements AppsFlyerConversionListener {
        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionData) {
            if (conversionListener != null) {
                // Only campaign_id is forwarded; if it is absent, String.valueOf gives the text
                // "null", while onAppOpenAttribution below passes a real null.
                conversionListener.onConversionDataSuccess(String.valueOf(conversionData.get("campaign_id")));
            }
        }

        @Override
        public void onConversionDataFail(String error) {
            if (conversionListener != null) {
                conversionListener.onConversionDataFail(error);
            }
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> attributionData) {
            if (conversionListener != null) {
                conversionListener.onAppOpenAttribution(attributionData.get("campaign_id"));
            }
        }

        @Override
        public void onAttributionFailure(String error) {
            if (conversionListener != null) {
                conversionListener.onAttributionFailure(error);
            }
        }
    }
}
