package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

/**
 * Statistics event with its GET, POST and header parameters.
 */
public class Event {
    /**
     * Wraps one event and changes it in place. build() returns that same instance, so later with*
     * calls still change it.
     */
    public static final class Builder {
        @NonNull
        private final Event event;

        Builder(@NonNull Event event) {
            this.event = event;
        }

        @NonNull
        public Event build() {
            return event;
        }

        /**
         * Add agreement version
         *
         * @param agreementVersion agreement version
         * @return builder instance
         */
        @NonNull
        public Builder withAgreementVersion(int agreementVersion) {
            event.getParams.addObject(GET_PARAM_AGREEMENT_VERSION, agreementVersion);
            return this;
        }

        /**
         * Add application id
         *
         * @param appId your application id
         * @return builder instance
         */
        @NonNull
        public Builder withAppId(@NonNull String appId) {
            event.getParams.addObject(GET_PARAM_APP_ID, appId);
            return this;
        }

        /**
         * Add application name
         *
         * @param appName your application name
         * @return builder instance
         */
        @NonNull
        public Builder withAppName(@NonNull String appName) {
            event.getParams.addObject(GET_PARAM_APP_NAME, appName);
            return this;
        }

        /**
         * Add application version
         *
         * @param appVersion your application version
         * @return builder instance
         */
        @NonNull
        public Builder withAppVersion(@NonNull String appVersion) {
            event.getParams.addObject(GET_PARAM_APP_VERSION, appVersion);
            return this;
        }

        /**
         * Add country code
         *
         * @param country current user country code
         * @return builder instance
         */
        @NonNull
        public Builder withCounty(@NonNull String country) {
            event.getParams.addObject(GET_PARAM_COUNTRY, country);
            return this;
        }

        /**
         * Add dialog window display mode
         *
         * @param dialog dialog window display mode
         * @return builder instance
         */
        @NonNull
        public Builder withDialog(int dialog) {
            event.getParams.addObject(GET_PARAM_DIALOG, dialog);
            return this;
        }

        /**
         * Add hash code of calculated parameters
         *
         * @param hash hash value
         * @return builder instance
         */
        @NonNull
        public Builder withHash(@NonNull String hash) {
            event.getParams.addObject(GET_PARAM_HASH, hash);
            return this;
        }

        /**
         * Add device identifier advertiser
         *
         * @param idfa identifier
         * @return builder instance
         */
        @NonNull
        public Builder withIdfa(@NonNull String idfa) {
            // IDFA and openUDID go into POST parameters rather than the query string. The user
            // agent goes into the headers instead.
            event.postParams.addObject(POST_PARAM_IDFA, idfa);
            return this;
        }

        /**
         * Add language code
         *
         * @param language language code
         * @return builder instance
         */
        @NonNull
        public Builder withLanguage(@NonNull String language) {
            event.getParams.addObject(GET_PARAM_LANGUAGE, language);
            return this;
        }

        /**
         * Add UDID of the device
         *
         * @param openUdid identifier
         * @return builder instance
         */
        @NonNull
        public Builder withOpenUdid(@NonNull String openUdid) {
            event.postParams.addObject(POST_PARAM_OPEN_UDID, openUdid);
            return this;
        }

        /**
         * Add send email flag
         *
         * @param sendEmail send email flag
         * @return builder instance
         */
        @NonNull
        public Builder withSendEmail(int sendEmail) {
            event.getParams.addObject(GET_PARAM_SEND_EMAIL, sendEmail);
            return this;
        }

        /**
         * Add event execution time
         *
         * @param time event time
         * @return builder instance
         */
        @NonNull
        public Builder withTime(int time) {
            event.getParams.addObject(GET_PARAM_TIME, time);
            return this;
        }

        /**
         * Add user agent
         *
         * @param userAgent device user agent
         * @return builder instance
         */
        @NonNull
        public Builder withUserAgent(@NonNull String userAgent) {
            event.headerParams.addObject(HEADER_PARAM_USER_AGENT, userAgent);
            return this;
        }
    }

    protected static final String GET_PARAM_ACTION = "action";
    protected static final String GET_PARAM_AGREEMENT_VERSION = "agreementVersion";
    protected static final String GET_PARAM_APP_ID = "appId";
    protected static final String GET_PARAM_APP_NAME = "appName";
    protected static final String GET_PARAM_APP_VERSION = "appVersion";
    protected static final String GET_PARAM_COUNTRY = "country";
    protected static final String GET_PARAM_DIALOG = "dialog";
    protected static final String GET_PARAM_HASH = "hash";
    protected static final String GET_PARAM_LANGUAGE = "language";
    protected static final String GET_PARAM_SEND_EMAIL = "sendEmail";
    protected static final String GET_PARAM_TIME = "time";
    protected static final String POST_PARAM_IDFA = "idfa";
    protected static final String POST_PARAM_OPEN_UDID = "openUDID";
    protected static final String POST_PARAM_OPEN_UDID_HUAWEI = "openUDIDHuawei";
    protected static final String HEADER_PARAM_USER_AGENT = "User-Agent";

    /**
     * Keys for the toJson and fromJson format. Renaming them makes fromJson skip sections written
     * under the old keys.
     */
    private static final String J_GET_PARAMS = "get_params";
    private static final String J_POST_PARAMS = "post_params";
    private static final String J_HEADER_PARAMS = "header_params";

    private final MRGSMap getParams = new MRGSMap();
    private final MRGSMap postParams = new MRGSMap();
    private final MRGSMap headerParams = new MRGSMap();

    /**
     * Always returns a plain Event, never a subclass; wrap it with a subclass builder(Event) to
     * get one. If the JSON cannot be parsed, the result has no parameters and getAction() returns
     * "". A missing section is skipped. A section that is not a map makes the cast throw
     * ClassCastException.
     */
    @NonNull
    public static Event fromJson(@NonNull String json) {
        Event instance = new Event();
        MRGSMap obj = MRGSJson.mapWithString(json);
        if (obj == null) {
            return instance;
        }

        if (obj.containsKey(J_GET_PARAMS)) {
            instance.getParams.putAll((Map) obj.get(J_GET_PARAMS, new MRGSMap()));
        }
        if (obj.containsKey(J_POST_PARAMS)) {
            instance.postParams.putAll((Map) obj.get(J_POST_PARAMS, new MRGSMap()));
        }
        if (obj.containsKey(J_HEADER_PARAMS)) {
            instance.headerParams.putAll((Map) obj.get(J_HEADER_PARAMS, new MRGSMap()));
        }
        return instance;
    }

    /**
     * The action travels as the GET parameter "action", together with the other query parameters.
     */
    protected Event(@NonNull String action) {
        getParams.addObject(GET_PARAM_ACTION, action);
    }

    /**
     * Leaves the event without an action. Only fromJson uses this, and it fills the maps from
     * JSON.
     */
    private Event() {
        // forbidden
    }

    @NonNull
    public String getAction() {
        // Returns "" when no action is stored, for example after fromJson on unparseable input.
        return (String) getParams.get(GET_PARAM_ACTION, "");
    }

    /**
     * Returns the live map, not a copy. Changes made through it change this event, and the copy
     * constructor of AcceptedAgreementEvent relies on that.
     */
    @NonNull
    public MRGSMap getGetParams() {
        return getParams;
    }

    @NonNull
    public MRGSMap getHeaderParams() {
        return headerParams;
    }

    @NonNull
    public MRGSMap getPostParams() {
        return postParams;
    }

    /**
     * Nests the three maps under J_GET_PARAMS, J_POST_PARAMS and J_HEADER_PARAMS, which is the
     * same shape fromJson reads back.
     */
    @NonNull
    public String toJson() {
        MRGSMap object = new MRGSMap();
        object.addObject(J_GET_PARAMS, getParams);
        object.addObject(J_POST_PARAMS, postParams);
        object.addObject(J_HEADER_PARAMS, headerParams);
        return object.asJsonString();
    }

    @Override
    @NonNull
    public String toString() {
        return "Event{" +
                "getParams=" + getParams +
                ", postParams=" + postParams +
                ", headerParams=" + headerParams +
                '}';
    }
}
