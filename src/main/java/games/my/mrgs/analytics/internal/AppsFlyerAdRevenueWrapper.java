/*
 * Reports ad-impression revenue to the AppsFlyer ad-revenue SDK and tolerates that SDK being
 * absent at runtime. initialize starts the SDK and clears a shared static flag if its classes
 * cannot be loaded. logAdRevenue checks that flag, then fetches the device id asynchronously. In
 * the callback it adds device and user ids to a copy of the caller's parameters, maps the
 * mediation name to the SDK enum and logs the event. A class-loading failure during logging also
 * clears the flag, so later calls return early.
 */
package games.my.mrgs.analytics.internal;

import android.app.Application;

import androidx.annotation.NonNull;

import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

final class AppsFlyerAdRevenueWrapper {
    private static boolean isInitialized = true;

    /**
     * Matches the exact, case-sensitive mediation name. Any other name, for example "MyMediation"
     * or "admost", becomes customMediation.
     */
    private static MediationNetwork from(@NonNull final String mediationName) {
        switch(mediationName) {
            case "Admost":
                return MediationNetwork.Admost;
            case "ApplovinMax":
                return MediationNetwork.applovinmax;
            case "Topon":
                return MediationNetwork.Topon;
            case "GoogleAdMob":
                return MediationNetwork.googleadmob;
            case "ChartBoost":
                return MediationNetwork.chartboost;
            case "DirectMonetization":
                return MediationNetwork.directMonetizationNetwork;
            case "Fyber":
                return MediationNetwork.fyber;
            case "IronSource":
                return MediationNetwork.ironsource;
            case "Appodeal":
                return MediationNetwork.appodeal;
            case "Tradplus":
                return MediationNetwork.Tradplus;
            case "Unity":
                return MediationNetwork.Unity;
            case "Yandex":
                return MediationNetwork.Yandex;
            default:
                return MediationNetwork.customMediation;
        }
    }

    static void initialize(@NonNull Application application) {
        try {
            AppsFlyerAdRevenue.initialize(new AppsFlyerAdRevenue.Builder(application).build());
            isInitialized = true;
        }
        catch (IllegalStateException ignore) {
            isInitialized = true;
        }
        catch (NoClassDefFoundError ignored) {
            isInitialized = false;
        }
    }

    static void logAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationName,
                             @NonNull String currency, double revenue, Map<String, String> parameters) {
        if (!isInitialized) {
            MRGSLog.d("MRGSAnalytics#logAdRevenue wasn't sent, cause: AppsFlyerAdRevenue wasn't initialized.");
            return;
        }

        // The event is built and sent inside the device-id callback, so it may run after this
        // method has returned.
        MRGSDevice.getInstance().getOpenUDID((deviceId) -> {
            try {
                // The caller's map is copied so the added ids do not change it. Null parameters
                // start from an empty map.
                Map<String, String> params = parameters == null ? new HashMap<>() : new HashMap<>(parameters);

                params.put("mrgs_device_id", deviceId);

                String userId = MRGSUsers.getInstance().getCurrentUserId();
                if (MRGSStringUtils.isNotEmpty(userId)) {
                    params.put("mrgs_user_id", userId);
                }

                // A code that is not a valid ISO 4217 currency throws IllegalArgumentException. It
                // is caught below, and the event is dropped with an error log.
                Currency cc = Currency.getInstance(currency);

                MediationNetwork mediationNetwork = from(mediationName);

                AppsFlyerAdRevenue.logAdRevenue(monetizationNetwork, mediationNetwork, cc, revenue, params);
            } catch (IllegalArgumentException e) {
                MRGSLog.error("MRGSAnalytics#logAdRevenue failed cause: " + e);
            } catch (NoClassDefFoundError e) {
                MRGSLog.error("MRGSAnalytics#logAdRevenue failed cause: " + e);
                isInitialized = false;
            }
        });
    }
}
