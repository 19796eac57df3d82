/*
 * Builds the parameter map for the campaign-check call. The private constructor fills in the fixed
 * parts: the action name in the query map, three capability flags in the post map, and the sending
 * options in mSendingParams. The nested Builder collects optional settings through chained
 * setters. Its build() makes a fresh request, adds only the values that were set, and returns the
 * map produced by the inherited build().
 */
package games.my.mrgs.advertising.internal.requests;

import android.os.Build;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.internal.history.WatchHistory;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

public class AdvertisingCheckRequest extends MRGSRequest {

    public static final String ACTION = "iuas_check_campaign";
    public static final String ADVERTISING_ID = "advertisingid";
    public static final String ADVERTISING_TYPE = "cross_promo";
    private static final String ONLY_VIDEO = "forcevideo";
    private static final String HTML5_SUPPORTED = "html5Supported";
    private static final String USER_AGENT_SUPPORTED = "userAgentSupported";
    private static final String FULL_URL_SUPPORTED = "full_url_supported";
    private static final String MD5_HEADER = "md5_header";
    private static final String USER_AGENT = "userAgent";
    private static final String WATCH_HISTORY = "watch_history";

    private static final String PORTRAIT_ORIENTATION = "isPortrait";
    
    private static final String AD_UNIT = "isrcAdUnit";
    private static final String INSTANCE_ID = "isrcInstanceId";
    private static final String WATERFALL_ID = "isrcWaterfallId";

    /**
     * Private, so requests come only from Builder.build(), and every request holds these fixed
     * entries before any optional ones are added.
     */
    private AdvertisingCheckRequest() {

        mGet.put("action", ACTION);

        mPost.put(USER_AGENT_SUPPORTED, 1);
        mPost.put(FULL_URL_SUPPORTED, 1);
        mPost.put(MD5_HEADER, 1);

        // These entries go to the sending options, not the post body; the advertising id is also
        // put here later by build().
        mSendingParams.put(ADVERTISING_TYPE, 1);
        mSendingParams.put("DONT_RESEND", true);
        mSendingParams.put("SEND_NOW", true);
    }

    public static class Builder {

        /**
         * -1 means no id was given, since build() only sends ids of zero or more.
         */
        private int advertId = -1;
        private boolean html5supported = true;
        private boolean onlyVideo = false;
        private String userAgent = "";
        private WatchHistory watchHistory;
        /**
         * Boxed, but it starts false and its setter takes a primitive, so it is never null and
         * build() always sends it.
         */
        private Boolean isPortrait = false;
        private String adUnit = null;
        private String instanceId = null;
        private String waterfallId = null;

        public Builder addAdvertisingId(int id) {
            advertId = id;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current state, so the same builder can
         * be built again. Example: checkOnlyVideo(true) with playable ads left on gives
         * forcevideo=1 and html5Supported=1 at API 21 or higher; on an older device only
         * forcevideo=1 is sent.
         */
        public MRGSMap build() {
            AdvertisingCheckRequest request = new AdvertisingCheckRequest();
            if (onlyVideo) {
                request.mPost.put(ONLY_VIDEO, 1);
                // html5Supported is only considered inside the video-only branch, so
                // enablePlayableAds has no effect unless checkOnlyVideo(true) was called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && html5supported) {
                    request.mPost.put(HTML5_SUPPORTED, 1);
                }
            }

            if (advertId >= 0) {
                request.mSendingParams.put(ADVERTISING_ID, advertId);
            }

            // The history goes into the post map as a nested map built by toMRGSMap.
            if (watchHistory != null) {
                request.mPost.put(WATCH_HISTORY, watchHistory.toMRGSMap());
            }

            if (!MRGSStringUtils.isEmpty(userAgent)) {
                request.mPost.put(USER_AGENT, userAgent);
            }

            // The ad unit, instance and waterfall ids are each added only when not empty, so unset
            // ids send no key at all.
            if (MRGSStringUtils.isNotEmpty(adUnit))
                request.mPost.put(AD_UNIT, adUnit);

            if (MRGSStringUtils.isNotEmpty(instanceId))
                request.mPost.put(INSTANCE_ID, instanceId);

            if (MRGSStringUtils.isNotEmpty(waterfallId))
                request.mPost.put(WATERFALL_ID, waterfallId);

            // Sent as 1 for portrait and 0 otherwise.
            if (isPortrait != null)
                request.mPost.put(PORTRAIT_ORIENTATION, isPortrait ? 1 : 0);

            return request.build();

        }

        public Builder checkOnlyVideo(boolean isVideo) {
            onlyVideo = isVideo;

            return this;
        }

        public Builder enablePlayableAds(boolean suppoted) {
            html5supported = suppoted;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder setWatchHistory(WatchHistory history) {
            this.watchHistory = history;
            return this;
        }

        public Builder setPortraitOrientation(boolean orientation) {
            this.isPortrait = orientation;
            return this;
        }

        public Builder setAdUnit(String adUnit) {
            this.adUnit = adUnit;

            return this;
        }

        public Builder setInstanceId(String instanceId) {
            this.instanceId = instanceId;

            return this;
        }

        public Builder setWaterfallId(String waterfallId) {
            this.waterfallId = waterfallId;

            return this;
        }

    }
}
