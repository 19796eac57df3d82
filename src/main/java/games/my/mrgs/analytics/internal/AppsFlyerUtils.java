/*
 * Resolves AppsFlyer settings and classifies product types. A params object registered in code
 * wins over the "AppsFlyer" section of the JSON config. fromJson returns null when that section is
 * missing or not enabled. Otherwise it builds params from optional keys, each with a default.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerUtils {
    private static final String J_APPSFLYER_APP_KEY = "app_key";
    private static final String J_APPSFLYER = "AppsFlyer";
    private static final String J_ENABLE = "enable";
    private static final String J_DEBUG = "debug";
    private static final String J_APPSFLYER_FORWARD_METRICS = "forwardMetrics";
    private static final String J_APPSFLYER_INVITE_ONE_LINK = "appInviteOneLinkID";
    private static final String J_APPSFLYER_DONOT_FORWARD_PAYMENTS = "dontForwardReportedPayments";
    private static final String J_APPSFLYER_USER_ID_WAIT_ENABLED = "userIdWaitEnabled";
    private static final String J_APPSFLYER_UNIFIED_DEEP_LINKING_ENABLED = "unifiedDeepLinkingEnabled";
    private static final String J_APPSFLYER_USE_DEVICE_ID_AS_USER_ID = "useDeviceIdAsUserId";
    private static final String SUBSCRIPTION = "subs";

    private AppsFlyerUtils() {}

    public static MRGSAppsFlyerParams findParams(@NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, @NonNull Map<String, JSONObject> pConfig) {
        // Registered params win even when the JSON section is also present. A key mapped to null
        // returns null here without consulting JSON.
        if (moduleParams.containsKey(MRGSAppsFlyerParams.class)) {
            return (MRGSAppsFlyerParams) moduleParams.get(MRGSAppsFlyerParams.class);
        }
        return fromJson(pConfig.get(J_APPSFLYER));
    }

    private static MRGSAppsFlyerParams fromJson(JSONObject config) throws IllegalArgumentException {
        // A missing "enable" key counts as false, so a config without it yields no params.
        if (config == null || !config.optBoolean(J_ENABLE, false)) {
            return null;
        }

        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init(config.optString(J_APPSFLYER_APP_KEY));
        params.setAppInviteOneLink(config.optString(J_APPSFLYER_INVITE_ONE_LINK));
        params.setDebuggable(config.optBoolean(J_DEBUG, false));
        params.setForwardMetricsEnabled(config.optBoolean(J_APPSFLYER_FORWARD_METRICS, false));
        // The JSON key is a negative flag, so it is inverted: absent or false enables forwarding,
        // and true disables it.
        params.setForwardPaymentsEnabled(!config.optBoolean(J_APPSFLYER_DONOT_FORWARD_PAYMENTS, false));
        params.setUseDeviceIdAsUserId(config.optBoolean(J_APPSFLYER_USE_DEVICE_ID_AS_USER_ID, false));
        params.setWaitForCustomerUserIdEnabled(config.optBoolean(J_APPSFLYER_USER_ID_WAIT_ENABLED, false));
        // Unified deep linking is the only flag here that defaults to true when its key is absent.
        params.setUnifiedDeepLinkingEnabled(config.optBoolean(J_APPSFLYER_UNIFIED_DEEP_LINKING_ENABLED, true));
        return params;
    }

    public static boolean isSubscriptions(String productType) {
        // Exact match on "subs". Null or any other type, for example "inapp", is not a
        // subscription.
        return SUBSCRIPTION.equals(productType);
    }
}
