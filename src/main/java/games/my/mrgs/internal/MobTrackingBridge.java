package games.my.mrgs.internal;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Receives purchases, metric events, the user id and broadcast results. Metric events arrive
 * either by name or by numeric id.
 */
public interface MobTrackingBridge {

    void onNewMetricPurchase(@NonNull String productId, @NonNull String coin, @NonNull String currency);

    void onNewMetricEvent(String name, int value1, int value2, int value3);

    void onNewMetricEvent(int metricId, int value1, int value2, int value3);

    void onNewUserId(String userId);

    void onBroadcastReceiverResult(Context context, Intent intent);
}
