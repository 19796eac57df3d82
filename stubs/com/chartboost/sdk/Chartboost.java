// Stand-in for the Chartboost SDK (version 9) entry point.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.privacy.model.DataUseConsent;

/**
 * Keeps the last data use consent it was given (null until then), so that a run can show it.
 */
public final class Chartboost {
    public static volatile DataUseConsent dataUseConsent;

    private Chartboost() {
    }

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        dataUseConsent = consent;
    }
}
