/*
 * Builds the campaign-show report. createRequest returns a finished map stamped with the current
 * time. createVideoRequest returns the request itself, so video fields such as pause count, watch
 * position and timer flag can be chained on before it is sent. All timestamps pass through
 * convertAndroidToIosTime, which turns milliseconds into seconds as text.
 */
package games.my.mrgs.advertising.internal.requests;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Locale;

public class AdvertisingCompleteRequest extends MRGSRequest {

    public static final String ACTION = "iuas_show_campaign";
    public static final String J_QUEUE_ADDING_DATE = "queue_adding_date";
    private static final String USER_AGENT = "userAgent";
    private static final String J_SERVER_PAYLOAD = "serverPayload";
    private static final String J_AD_PRICE = "adPrice";

    private AdvertisingCompleteRequest() {
        mGet.put("action", ACTION);
    }

    /**
     * The queue date is read from the clock at call time. spreadId is sent as sub_id and, like
     * payload and userAgent, only when not empty.
     */
    public static MRGSMap createRequest(String campaignId,
                                        String spreadId,
                                        boolean skipped,
                                        String payload,
                                        String userAgent) {
        AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();

        request.mPost.put("campaign_id", campaignId);
        request.mPost.put("skipped", skipped ? 1 : 0);
        request.mPost.put(J_QUEUE_ADDING_DATE, convertAndroidToIosTime(System.currentTimeMillis()));

        if (!MRGSStringUtils.isEmpty(payload)) {
            request.mPost.put("payload", payload);
        }

        if (MRGSStringUtils.isNotEmpty(spreadId)) {
            request.mPost.put("sub_id", spreadId);
        }

        if (!MRGSStringUtils.isEmpty(userAgent)) {
            request.mPost.put(USER_AGENT, userAgent);
        }

        request.mSendingParams.put("SEND_NOW", true);

        return request.build();
    }

    /**
     * No queue date or user agent is set here; callers add them with queueAddingDate and
     * withUserAgent when needed.
     */
    public static AdvertisingCompleteRequest createVideoRequest(String campaignId,
                                                                boolean skipped,
                                                                String payload) {
        AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();

        request.mPost.put("campaign_id", campaignId);
        request.mPost.put("skipped", skipped ? 1 : 0);

        if (!MRGSStringUtils.isEmpty(payload)) {
            request.mPost.put("payload", payload);
        }

        request.mSendingParams.put("SEND_NOW", true);

        return request;
    }

    /**
     * Converts milliseconds to seconds with three decimals, and Locale.US keeps the decimal point
     * a dot whatever the device locale. Example: 1500 gives "1.500"; zero or a negative value
     * gives "0.000".
     */
    @NonNull
    private static String convertAndroidToIosTime(long timeInMills) {
        double timeIos = 0;

        if (timeInMills > 0){
            timeIos = 0.001d * timeInMills;
        }

        return String.format(Locale.US, "%.3f", timeIos);
    }

    @NonNull
    public AdvertisingCompleteRequest price(Double price) {
        if (price != null) {
            mPost.put(J_AD_PRICE, price);
        }
        return this;
    }

    @NonNull
    public AdvertisingCompleteRequest serverPayload(String value) {
        if (value != null) {
            mPost.put(J_SERVER_PAYLOAD, value);
        }
        return this;
    }


    public AdvertisingCompleteRequest withUserAgent(String userAgent) {
        if (!MRGSStringUtils.isEmpty(userAgent)) {
            mPost.put(USER_AGENT, userAgent);
        }

        return this;
    }

    public AdvertisingCompleteRequest queueAddingDate(long date) {
        mPost.put(J_QUEUE_ADDING_DATE, convertAndroidToIosTime(date));

        return this;
    }

    /**
     * Sent as the strings "1" or "0", unlike skipped, which is put as an int.
     */
    public AdvertisingCompleteRequest sentByTimer(boolean isTimer) {
        mPost.put("sent_by_timer", isTimer ? "1" : "0");
        return this;
    }

    public AdvertisingCompleteRequest startWatchTime(long timestamp) {
        mPost.put("start_watch_time", convertAndroidToIosTime(timestamp));
        return this;
    }

    public AdvertisingCompleteRequest numberOfPauses(int numberOfPauses) {
        mPost.put("number_of_pauses", numberOfPauses);
        return this;
    }

    /**
     * Converted like the timestamps, so 12345 ms becomes "12.345".
     */
    public AdvertisingCompleteRequest setWatchedTill(long watchedTill) {
        mPost.put("watched_till", convertAndroidToIosTime(watchedTill));
        return this;
    }

    /**
     * Price and currency are put with no check, so each call overwrites any earlier values.
     */
    public AdvertisingCompleteRequest ironSource(final double price, @NonNull final String currency) {

        mPost.put("isrcPrice", price);
        mPost.put("isrcCurrency", currency);

        return this;
    }
}
