// Stand-in for Fyber's ad manager.
package com.fyber.inneractive.sdk.external;

/**
 * Keeps the US privacy string it was given (null until then), so that a run can show it.
 */
public final class InneractiveAdManager {
    public static volatile String usPrivacyString;

    private InneractiveAdManager() {
    }

    public static void setUSPrivacyString(String privacyString) {
        usPrivacyString = privacyString;
    }
}
