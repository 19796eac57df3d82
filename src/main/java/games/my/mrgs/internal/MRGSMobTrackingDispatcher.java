/*
 * Static entry points that forward broadcast results, metric events, purchases and user ids to the
 * mob tracking bridge taken from the running service instance. Each call first fetches the bridge,
 * and the event is silently dropped when the bridge is null.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;

@SuppressWarnings("WeakerAccess")
public class MRGSMobTrackingDispatcher {
	public static void dispatchBroadcastReceiverResult(Context context, Intent intent) {
		MobTrackingBridge bridge = getMobTrackingBridge();
		if (bridge != null) {
			bridge.onBroadcastReceiverResult(context, intent);
		}
	}

	public static void dispatchMetricEvent(int metricId, int value, int level, int objectId) {
		MobTrackingBridge bridge = getMobTrackingBridge();
		if (bridge != null) {
			bridge.onNewMetricEvent(metricId, value, level, objectId);
		}
	}

	/**
	 * Same as the int overload, but the metric is identified by a string code instead of a numeric
	 * id.
	 */
	public static void dispatchMetricEvent(String metricCode, int value, int level, int objectId) {
		MobTrackingBridge bridge = getMobTrackingBridge();
		if (bridge != null) {
			bridge.onNewMetricEvent(metricCode, value, level, objectId);
		}
	}

	public static void dispatchPurchase(@NonNull String skuDetails, @NonNull String purchaseData, @NonNull String dataSignature) {
		MobTrackingBridge bridge = getMobTrackingBridge();
		if (bridge != null) {
			bridge.onNewMetricPurchase(skuDetails, purchaseData, dataSignature);
		}
	}

	public static void dispatchUserId(String stringVal) {
		MobTrackingBridge bridge = getMobTrackingBridge();
		if (bridge != null) {
			bridge.onNewUserId(stringVal);
		}
	}

	/**
	 * Casts the service singleton to MRGServiceImpl, so the service instance must be that
	 * implementation; a null result means no bridge is registered.
	 */
	public static MobTrackingBridge getMobTrackingBridge() {
		MRGServiceImpl impl = (MRGServiceImpl) MRGService.getInstance();
		return impl.getMobTrackingBridge();
	}
}
