// Stand-in for the AppsFlyer SDK.
package com.appsflyer;

/**
 * One instance per process; keeps whether data sharing with all partners is filtered, so that a
 * run can show it.
 */
public final class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public volatile boolean sharingFilterForAllPartners;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setSharingFilterForAllPartners() {
        sharingFilterForAllPartners = true;
    }
}
