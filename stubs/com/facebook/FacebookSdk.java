// Stand-in for the Facebook SDK's settings.
package com.facebook;

/**
 * Keeps the data processing options it was given (null until then), with their country and state
 * (0 when none were given), so that a run can show them.
 */
public final class FacebookSdk {
    public static volatile String[] dataProcessingOptions;
    public static volatile int dataProcessingCountry;
    public static volatile int dataProcessingState;

    private FacebookSdk() {
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
    }
}
