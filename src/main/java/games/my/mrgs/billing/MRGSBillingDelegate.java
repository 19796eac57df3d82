/*
 * Callback contract that a store implementation reports to: four methods for the outcomes of a
 * purchase (paid, pending, failed, cancelled), two for the success or error of a product-list
 * query, and one for the end of a restore.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

/**
 * Results of the billing calls, always delivered on the UI thread.
 */
public interface MRGSBillingDelegate {
    void onReceiveSuccessfulPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceivePendingPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveProductsResponse(@NonNull MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveProductsError(@NonNull MRGSBillingEntities.MRGSBankProductsResponse response);

    void onTransactionsRestoreCompleted();
}
