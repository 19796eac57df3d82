// Stand-in for the AppsFlyer SDK.
package com.appsflyer;

import android.content.Context;

import com.appsflyer.deeplink.DeepLinkListener;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance per process; keeps what it is given (the settings, the sessions started, the events
 * logged with their values, whether data sharing with all partners is filtered), so that a run
 * can show it. Sessions wait for a customer user id when asked to.
 */
public final class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /**
     * Made anew in each process, where the SDK keeps one id per install.
     */
    private final String appsFlyerUid = System.currentTimeMillis() + "-" + UUID.randomUUID().getMostSignificantBits();
    public volatile String devKey;
    public volatile AppsFlyerConversionListener conversionListener;
    public volatile DeepLinkListener deepLinkListener;
    public volatile boolean debugLog;
    public volatile boolean collectOaid;
    public volatile boolean anonymized;
    public volatile String appInviteOneLink;
    public volatile boolean waitingForCustomerUserId;
    public volatile int sessions;
    public final List<Map.Entry<String, Map<String, Object>>> events = new CopyOnWriteArrayList<>();
    public volatile boolean sharingFilterForAllPartners;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        return this;
    }

    /**
     * Only counts a session through logSession. The SDK also reports the launch and delivers
     * conversion data, but nothing here ever calls the conversion or deep link listener.
     */
    public void start(Context context) {
        logSession(context);
    }

    public void logSession(Context context) {
        if (devKey != null && !waitingForCustomerUserId) {
            sessions++;
        }
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public void setCollectOaid(boolean collectOaid) {
        this.collectOaid = collectOaid;
    }

    public void anonymizeUser(boolean anonymized) {
        this.anonymized = anonymized;
    }

    public void setAppInviteOneLink(String oneLinkId) {
        this.appInviteOneLink = oneLinkId;
    }

    public void waitForCustomerUserId(boolean wait) {
        this.waitingForCustomerUserId = wait;
    }

    public void setCustomerUserId(String id) {
        AppsFlyerProperties.getInstance().set(AppsFlyerProperties.APP_USER_ID, id);
    }

    public void setCustomerIdAndLogSession(String id, Context context) {
        setCustomerUserId(id);
        waitingForCustomerUserId = false;
        logSession(context);
    }

    public String getAppsFlyerUID(Context context) {
        return appsFlyerUid;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        this.deepLinkListener = listener;
    }

    /**
     * Keeps a copy of the values, or an empty map for null, and sends nothing.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new AbstractMap.SimpleImmutableEntry<>(eventName,
                eventValues != null ? new HashMap<>(eventValues) : new HashMap<String, Object>()));
    }

    public void setSharingFilterForAllPartners() {
        sharingFilterForAllPartners = true;
    }
}
