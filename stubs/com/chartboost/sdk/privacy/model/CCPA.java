// Stand-in for Chartboost's CCPA consent (version 9).
package com.chartboost.sdk.privacy.model;

/**
 * Holds whether the user lets their data be sold.
 */
public final class CCPA extends DataUseConsent {
    public final CCPA_CONSENT consent;

    public CCPA(CCPA_CONSENT consent) {
        this.consent = consent;
    }

    public enum CCPA_CONSENT {
        OPT_IN_SALE,
        OPT_OUT_SALE
    }
}
