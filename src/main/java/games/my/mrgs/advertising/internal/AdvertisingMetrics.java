/*
 * Reports advertising failures as metrics. Each static method maps one failure kind to a fixed
 * negative metric id and passes it, with a count of 1, to MRGSMetrics.addMetric along with the
 * campaign id.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSMetrics;

public class AdvertisingMetrics {

    private static final int APP_CRASHED = -9;
    private static final int APP_WAS_CLOSED = -8;
    private static final int CONTENT_LOADING_ERROR = -10;
    private static final int HASH_CHECKING_ERROR = -11;
    private static final int LINK_CHECKING_ERROR = -14;
    private static final int LOCAL_HASH_CHECKING_ERROR = -12;
    private static final int ZIP_EXTRACT_ERROR = -15;

    public static void appCrashed(String campId) {
        trackMetric(APP_CRASHED, campId);
    }

    public static void appWasClosed(String campId) {
        trackMetric(APP_WAS_CLOSED, campId);
    }

    public static void contentLoadingError(String campaignId) {
        trackMetric(CONTENT_LOADING_ERROR, campaignId);
    }

    public static void hashCheckingError(String campId) {
        trackMetric(HASH_CHECKING_ERROR, campId);
    }

    public static void linkCheckingError(String campaignId) {
        trackMetric(LINK_CHECKING_ERROR, campaignId);
    }

    public static void localHashCheckingError(String campId) {
        trackMetric(LOCAL_HASH_CHECKING_ERROR, campId);
    }

    public static void zipExtractError(String campId) {
        trackMetric(ZIP_EXTRACT_ERROR, campId);
    }

    /**
     * The campaign id is sent as an int. If parsing fails, for example on null or "abc", the
     * metric is still recorded with -1 in its place. Catching Exception also covers a failure in
     * the first addMetric call, which then leads to a second call with -1.
     */
    private static void trackMetric(int metricId, String campaignId) {
        try {
            MRGSMetrics.addMetric(metricId, 1, 0, Integer.parseInt(campaignId));
        } catch (Exception e) {
            MRGSMetrics.addMetric(metricId, 1, 0, -1);
        }
    }

}
