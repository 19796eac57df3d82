package games.my.mrgs.billing;

import games.my.mrgs.MRGSMetrics;

/**
 * The purchase flow's steps, sent as the SDK's own metric (a negative id, like the others it
 * sends), one object id per step.
 */
final class BillingMetrics {
    private static final int PURCHASE_FLOW = -2;
    private static final int PURCHASING = 1;
    private static final int PURCHASED = 2;
    private static final int CANCELED = 3;
    private static final int FAILED = 4;

    private BillingMetrics() {
    }

    static void logPurchasingEvent() {
        MRGSMetrics.addMetric(PURCHASE_FLOW, 1, 0, PURCHASING);
    }

    static void logPurchasedEvent() {
        MRGSMetrics.addMetric(PURCHASE_FLOW, 1, 0, PURCHASED);
    }

    static void logCanceledEvent() {
        MRGSMetrics.addMetric(PURCHASE_FLOW, 1, 0, CANCELED);
    }

    static void logFailedEvent() {
        MRGSMetrics.addMetric(PURCHASE_FLOW, 1, 0, FAILED);
    }
}
