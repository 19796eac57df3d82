// Stand-in for the AppsFlyer ad revenue SDK.
package com.appsflyer.adrevenue;

import android.app.Application;

import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every ad revenue logged (monetizationNetwork, mediationNetwork, currency, revenue and the
 * extra params), so that a run can show it.
 */
public final class AppsFlyerAdRevenue {
    public static final List<Map<String, Object>> revenues = new CopyOnWriteArrayList<>();

    private AppsFlyerAdRevenue() {
    }

    /**
     * Empty body, so this stub needs no setup before logAdRevenue; the SDK's initialize starts its
     * ad revenue module.
     */
    public static void initialize(AppsFlyerAdRevenue adRevenue) {
    }

    /**
     * Only records the entry; nothing is sent.
     */
    public static void logAdRevenue(String monetizationNetwork, MediationNetwork mediationNetwork, Currency currency,
                                    double revenue, Map<String, String> params) {
        final Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("monetizationNetwork", monetizationNetwork);
        entry.put("mediationNetwork", mediationNetwork);
        entry.put("currency", currency.getCurrencyCode());
        entry.put("revenue", revenue);
        entry.put("params", params != null ? new HashMap<>(params) : new HashMap<String, String>());
        revenues.add(entry);
    }

    public static final class Builder {
        public Builder(Application application) {
        }

        public AppsFlyerAdRevenue build() {
            return new AppsFlyerAdRevenue();
        }
    }
}
