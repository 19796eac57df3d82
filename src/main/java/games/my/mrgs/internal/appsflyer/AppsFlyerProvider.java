/*
 * Declares the calls a provider must offer: reporting ad revenue with extra parameters,
 * dispatching a metric event by numeric id or by string code, setting a customer user id, and
 * returning a non-null id.
 */
package games.my.mrgs.internal.appsflyer;

import androidx.annotation.NonNull;

import java.util.Map;

public interface AppsFlyerProvider {
    void logAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork, @NonNull String placement, double amount, Map<String, String> params);
    void dispatchMetricEvent(int metricId, int value, int level, int objectId);
    void dispatchMetricEvent(String metricCode, int value, int level, int objectId);
    void setCustomerUserId(@NonNull String id);
    @NonNull
    String getAppsFlyerId();
}
