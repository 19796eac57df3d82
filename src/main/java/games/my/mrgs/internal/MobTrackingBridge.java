/*
 * Hooks for a mob tracking integration: purchase data, metric events keyed by code or numeric id,
 * user id changes, and forwarded broadcast results.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

public interface MobTrackingBridge {

    void onNewMetricPurchase(@NonNull String skuDetails, @NonNull String purchaseData, @NonNull String dataSignature);

    void onNewMetricEvent(String metricCode, int value, int level, int objectId);

    void onNewMetricEvent(int metricId, int value, int level, int objectId);

    void onNewUserId(String userId);

    void onBroadcastReceiverResult(Context context, Intent intent);
}
