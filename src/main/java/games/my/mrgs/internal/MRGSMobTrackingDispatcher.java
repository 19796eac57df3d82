package games.my.mrgs.internal;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;

/**
 * Static entry points that forward to the mob tracking bridge; every call is silently dropped when
 * no bridge module was initialised.
 */
@SuppressWarnings("WeakerAccess")
public class MRGSMobTrackingDispatcher {
	public static void dispatchBroadcastReceiverResult(Context context, Intent intent) {
		MobTrackingBridge bridge = getMobTrackingBridge();
		if (bridge != null) {
			bridge.onBroadcastReceiverResult(context, intent);
		}
	}

	/**
	 * Overload for events identified by an int code; the one below takes a string type.
	 */
	public static void dispatchMetricEvent(int mobTrackingEvent, int counterId, int cellId, int value) {
		MobTrackingBridge bridge = getMobTrackingBridge();
		if (bridge != null) {
			bridge.onNewMetricEvent(mobTrackingEvent, counterId, cellId, value);
		}
	}

	public static void dispatchMetricEvent(String eventType, int counterId, int cellId, int value) {
		MobTrackingBridge bridge = getMobTrackingBridge();
		if (bridge != null) {
			bridge.onNewMetricEvent(eventType, counterId, cellId, value);
		}
	}

	public static void dispatchPurchase(@NonNull String base64EncodedData, @NonNull String orderId, @NonNull String sig) {
		MobTrackingBridge bridge = getMobTrackingBridge();
		if (bridge != null) {
			bridge.onNewMetricPurchase(base64EncodedData, orderId, sig);
		}
	}

	public static void dispatchUserId(String stringVal) {
		MobTrackingBridge bridge = getMobTrackingBridge();
		if (bridge != null) {
			bridge.onNewUserId(stringVal);
		}
	}

	/**
	 * The cast requires MRGService.getInstance() to be an MRGServiceImpl, otherwise it throws
	 * ClassCastException. Returns null until a module implementing MobTrackingBridge has been
	 * initialised.
	 */
	public static MobTrackingBridge getMobTrackingBridge() {
		MRGServiceImpl impl = (MRGServiceImpl) MRGService.getInstance();
		return impl.getMobTrackingBridge();
	}
}
