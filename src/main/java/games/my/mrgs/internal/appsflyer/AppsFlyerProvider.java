package games.my.mrgs.internal.appsflyer;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Reporting bridge; the metric event can be identified either by number or by string.
 */
public interface AppsFlyerProvider {
    void logAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork, @NonNull String placement, double amount, Map<String, String> params);
    void dispatchMetricEvent(int eventNum, int level, int npc_id, int value);
    void dispatchMetricEvent(String eventNum, int level, int npc_id, int value);
    void setCustomerUserId(@NonNull String id);
    @NonNull
    String getAppsFlyerId();
}
