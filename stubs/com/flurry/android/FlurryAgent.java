// Stand-in for the Flurry analytics agent.
package com.flurry.android;

/**
 * Keeps the data sale opt-out it was given (null until then), so that a run can show it.
 */
public final class FlurryAgent {
    public static volatile Boolean dataSaleOptOut;

    private FlurryAgent() {
    }

    public static void setDataSaleOptOut(boolean optOut) {
        dataSaleOptOut = optOut;
    }
}
