/*
 * Records every billing callback in a list for its kind, so tests can poll sizes and read results
 * after asynchronous delivery. The lists are CopyOnWriteArrayList because callbacks can be added
 * on other threads while the test thread reads them. The restore counter is volatile for the same
 * reason. Nothing is ever cleared, so each test needs its own instance.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: keeps every billing callback it gets.
 */
public final class RecordingDelegate implements MRGSBillingDelegate {
    public final List<MRGSBillingEntities.MRGSBankPurchaseResult> successful = new CopyOnWriteArrayList<>();
    public final List<MRGSBillingEntities.MRGSBankPurchaseResult> pending = new CopyOnWriteArrayList<>();
    public final List<MRGSBillingEntities.MRGSBankPurchaseResult> failed = new CopyOnWriteArrayList<>();
    public final List<MRGSBillingEntities.MRGSBankPurchaseResult> cancelled = new CopyOnWriteArrayList<>();
    public final List<MRGSBillingEntities.MRGSBankProductsResponse> products = new CopyOnWriteArrayList<>();
    public final List<MRGSBillingEntities.MRGSBankProductsResponse> productErrors = new CopyOnWriteArrayList<>();
    /**
     * volatile makes each new count visible to a polling test, as in await(... restoresCompleted
     * == 1).
     */
    public volatile int restoresCompleted;

    @Override
    public void onReceiveSuccessfulPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult result) {
        successful.add(result);
    }

    @Override
    public void onReceivePendingPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult result) {
        pending.add(result);
    }

    @Override
    public void onReceiveFailedPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult result) {
        failed.add(result);
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        cancelled.add(result);
    }

    @Override
    public void onReceiveProductsResponse(@NonNull MRGSBillingEntities.MRGSBankProductsResponse response) {
        products.add(response);
    }

    @Override
    public void onReceiveProductsError(@NonNull MRGSBillingEntities.MRGSBankProductsResponse response) {
        productErrors.add(response);
    }

    @Override
    public void onTransactionsRestoreCompleted() {
        restoresCompleted++;
    }
}
