/*
 * Builds the parameter map for the test-campaign call, which names one campaign directly. It
 * follows the same pattern as the regular check: a private constructor fills in the fixed action,
 * flags and sending options. The nested Builder then adds optional values and returns the
 * inherited build() result. Unlike the regular check, it has no user-agent, history or orientation
 * fields and no playable-ads switch.
 */
package games.my.mrgs.advertising.internal.requests;

import android.os.Build;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

public class AdvertisingTestCheckRequest extends MRGSRequest {

    public static final String ACTION = "iuas_test_campaign";
    private static final String ADVERTISING_ID = "advertisingid";
    private static final String ADVERTISING_TYPE = "cross_promo";
    private static final String ONLY_VIDEO = "forcevideo";
    private static final String HTML5_SUPPORTED = "html5Supported";
    private static final String FULL_URL_SUPPORTED = "full_url_supported";
    private static final String MD5_HEADER = "md5_header";
    private static final String CAMPAIGN_ID = "iuas_id";

    private AdvertisingTestCheckRequest() {
        mGet.put("action", ACTION);

        mPost.put(FULL_URL_SUPPORTED, 1);
        mPost.put(MD5_HEADER, 1);

        mSendingParams.put(ADVERTISING_TYPE, 1);
        mSendingParams.put("SEND_NOW", true);
    }

    public static class Builder {

        private int advertId = -1;
        private boolean onlyVideo = false;
        /**
         * Defaults to 0 and is sent as iuas_id on every build, whether or not setCampaignId was
         * called.
         */
        private int campaignId;

        public Builder addAdvertisingId(int id) {
            advertId = id;
            return this;
        }

        public MRGSMap build() {
            AdvertisingTestCheckRequest request = new AdvertisingTestCheckRequest();
            if (onlyVideo) {
                request.mPost.put(ONLY_VIDEO, 1);
                // There is no builder switch here, so in video-only mode html5Supported is always
                // sent at API 21 or above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    request.mPost.put(HTML5_SUPPORTED, 1);
                }
            }

            if (advertId >= 0) {
                request.mSendingParams.put(ADVERTISING_ID, advertId);
            }

            request.mPost.put(CAMPAIGN_ID, campaignId);

            return request.build();

        }

        public Builder checkOnlyVideo(boolean isVideo) {
            onlyVideo = isVideo;
            return this;
        }

        public Builder setCampaignId(int id) {
            campaignId = id;

            return this;
        }
    }

}
