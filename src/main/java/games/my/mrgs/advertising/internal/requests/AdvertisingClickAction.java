/*
 * Builds the campaign-click request. createRequest sets the action, campaign id, sub id and user
 * agent. It returns the request object itself rather than a built map, so the caller can chain
 * ironSource, setServerPayload and setPrice before sending it.
 */
package games.my.mrgs.advertising.internal.requests;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

public class AdvertisingClickAction extends MRGSRequest {

    public static final String ACTION = "iuas_click_campaign";

    private static final String USER_AGENT = "userAgent";
    private static final String J_SERVER_PAYLOAD = "serverPayload";
    private static final String J_AD_PRICE = "adPrice";

    private AdvertisingClickAction() {
        mGet.put("action", ACTION);
    }

    /**
     * campaign_id is always put, whatever its value. catalogId and userAgent are added only when
     * not empty, with the catalog id under the sub_id key.
     */
    public static AdvertisingClickAction createRequest(String campaignId, String catalogId, String userAgent) {

        AdvertisingClickAction request = new AdvertisingClickAction();

        request.mPost.put("campaign_id", campaignId);
        request.mSendingParams.put("SEND_NOW", true);

        if (MRGSStringUtils.isNotEmpty(catalogId)) {
            request.mPost.put("sub_id", catalogId);
        }

        if (!MRGSStringUtils.isEmpty(userAgent)) {
            request.mPost.put(USER_AGENT, userAgent);
        }

        return request;
    }

    /**
     * Unlike the other setters, both values are put with no check.
     */
    @NonNull
    public AdvertisingClickAction ironSource(final double price, @NonNull final String currency) {

        mPost.put("isrcPrice", price);
        mPost.put("isrcCurrency", currency);

        return this;
    }

    @NonNull
    public AdvertisingClickAction setServerPayload(String value) {
        if (value != null) {
            mPost.put(J_SERVER_PAYLOAD, value);
        }
        return this;
    }

    /**
     * A null price puts nothing, so any adPrice set earlier stays in place.
     */
    @NonNull
    public AdvertisingClickAction setPrice(Double price) {
        if (price != null) {
            mPost.put(J_AD_PRICE, price);
        }
        return this;
    }
}
