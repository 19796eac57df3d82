// Stand-in for AppLovin's privacy settings.
package com.applovin.sdk;

import android.content.Context;

/**
 * Keeps the do-not-sell flag it was given (null until then), so that a run can show it.
 */
public final class AppLovinPrivacySettings {
    public static volatile Boolean doNotSell;

    private AppLovinPrivacySettings() {
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        AppLovinPrivacySettings.doNotSell = doNotSell;
    }
}
