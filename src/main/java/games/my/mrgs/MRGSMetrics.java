package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSAppsflyerMetricsDispatcher;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.metrics.MetricsCenter;

import java.util.Locale;

/**
 * Interface for sending metrics to {@link MetricsCenter}.
 */
@SuppressWarnings("unused")
public final class MRGSMetrics {
	private static final String LOG_TAG = "[METRICS] ";

public static final int NOTIFICATION_CLICK = -7;
public static final int NOTIFICATION_SHOW = -6;
public static final int APP_RUN_RESUME_OBJECT = 2;
public static final int APP_RUN_CLEAN_START_OBJECT = 3;
public static final int APP_RUN_REG_OBJECT = 1;
public static final int APP_RUN = -1;

	/**
	 * Handles Purchase event: custom events go to {@link MetricsCenter},
	 * others are added to {@link MRGSTransferManager TransferManager}.
	 * @param aEvent Purchase event
	 */
	public static void addPurchase(@NonNull MRGSPurchaseEvent aEvent) {
		MRGSLog.function();
		try {
			// Google events also go to the MobTracking dispatcher. They then still fall into the
			// else branch below and reach the sending buffer.
			if (aEvent instanceof MRGSPurchaseEvent.GooglePurchaseEvent) {
				MRGSPurchaseEvent.GooglePurchaseEvent pEvent = (MRGSPurchaseEvent.GooglePurchaseEvent) aEvent;
				MRGSMobTrackingDispatcher.dispatchPurchase(pEvent.skuDetails, pEvent.purchaseData, pEvent.dataSignature);
			}
			// Custom events only feed their revenue to MetricsCenter; every other kind is turned
			// into a request and queued for transfer.
			if (aEvent instanceof MRGSPurchaseEvent.CustomPurchaseEvent) {
				MRGSPurchaseEvent.CustomPurchaseEvent customEvent = (MRGSPurchaseEvent.CustomPurchaseEvent) aEvent;
				MetricsCenter.getInstance().addPurchaseEvent(customEvent.getRevenue());
			} else {
				MRGSTransferManager.addToSendingBuffer(aEvent.toRequest());
			}
			// Counted only if the routing above did not throw.
			MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class).addPurchase();
		} catch (Throwable th) {
			// Any failure is logged and never reaches the caller.
			MRGSLog.error("MRGSMetrics.addPurchase(), exception: " + th);
		}
	}

	/**
	 * Adds metric event to analytics stack
	 * @param aType metric type
	 */
	public static void addMetric(final int aType) {
		// Defaults are value 1, level 0, object id 0, so addMetric(5) is the same as addMetric(5,
		// 1, 0, 0).
		addMetric(aType, 1, 0, 0);
	}

	/**
	 * Adds metric event to analytics stack
	 * @param aType metric type
	 * @param aValue metric value
	 */
	public static void addMetric(final int aType, final int aValue) {
		addMetric(aType, aValue, 0, 0);
	}

	/**
	 * Adds metric event to analytics stack
	 * @param aType metric type
	 * @param aValue metric value
	 * @param aLevel metric level
	 */
	public static void addMetric(final int aType, final int aValue, final int aLevel) {
		addMetric(aType, aValue, aLevel, 0);
	}

	/**
	 * Adds metric event to analytics stack
	 * @param aType metric type
	 * @param aValue metric value
	 * @param aLevel metric level
	 * @param aObjectId metric object identifier
	 */
	public static void addMetric(final int aType, final int aValue, final int aLevel,
								 final int aObjectId) {
		// Locale.US keeps the formatted numbers the same whatever the device locale.
		MRGSLog.v(LOG_TAG + String.format(Locale.US, "addMetric(%d, %d, %d, %d)", aType, aValue, aLevel, aObjectId));
		MetricEvent event = MetricEvent.newEvent(aType)
				.setValue(aValue)
				.setLevel(aLevel)
				.setObjectId(aObjectId)
				.build();
		// The three sinks are called in this order with no catch. If one throws, the later ones
		// are skipped and the exception reaches the caller, unlike addPurchase.
		MetricsCenter.getInstance().addEvent(event);
		MRGSMobTrackingDispatcher.dispatchMetricEvent(aType, aValue, aLevel, aObjectId);
		MRGSAppsflyerMetricsDispatcher.dispatchMetricEvent(aType, aValue, aLevel, aObjectId);
	}

	/**
	 * Adds metric event to analytics stack
	 * @param aName metric name
	 */
	public static void addMetric(final String aName) {
		// Same defaults as the int overloads: value 1, level 0, object id 0.
		addMetric(aName, 1, 0, 0);
	}

	/**
	 * Adds metric event to analytics stack
	 * @param aName metric name
	 * @param aValue metric value
	 */
	public static void addMetric(final String aName, final int aValue) {
		addMetric(aName, aValue, 0, 0);
	}

	/**
	 * Adds metric event to analytics stack
	 * @param aName metric name
	 * @param aValue metric value
	 * @param aLevel metric level
	 */
	public static void addMetric(final String aName, final int aValue, final int aLevel) {
		addMetric(aName, aValue, aLevel, 0);
	}

	/**
	 * Adds metric event to analytics stack
	 * @param aName metric name
	 * @param aValue metric value
	 * @param aLevel metric level
	 * @param aObjectId metric object identifier
	 */
	public static void addMetric(final String aName, final int aValue, final int aLevel, final int aObjectId) {
		MRGSLog.v(LOG_TAG + String.format(Locale.US, "addMetric(%s, %d, %d, %d)", aName, aValue, aLevel, aObjectId));
		MetricEvent event = MetricEvent.newEvent(aName)
				.setValue(aValue)
				.setLevel(aLevel)
				.setObjectId(aObjectId)
				.build();
		// Same three sinks, in the same order, as the int version.
		MetricsCenter.getInstance().addEvent(event);
		MRGSMobTrackingDispatcher.dispatchMetricEvent(aName, aValue, aLevel, aObjectId);
		MRGSAppsflyerMetricsDispatcher.dispatchMetricEvent(aName, aValue, aLevel, aObjectId);
	}
}
