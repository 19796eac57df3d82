/*
 * Declares the calls the SDK makes to its backend: metric events, named batches of custom events,
 * the tracking-enabled configuration, and a custom purchase report with user and device
 * identifiers.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.metrics.MetricEvent;

import java.util.List;

import org.json.JSONObject;

public interface MRGServiceApi {
    void metrics(@NonNull List<MetricEvent> events);

    void events(@NonNull String name, @NonNull List<JSONObject> eventsParamsList);

    void config(boolean enabled);

    void customPurchaseEvent(@NonNull MRGSRevenue revenue, @NonNull String userId, @NonNull String deviceId,
                             @NonNull String country, String idfa, String idfv, String appsFlyerId);
}
