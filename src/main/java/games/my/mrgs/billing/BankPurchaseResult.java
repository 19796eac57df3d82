/*
 * Carries the outcome of one purchase attempt: the product id, the matched product if any, either
 * a store transaction or an error, and the caller's payload. The three constructors differ only in
 * which of transaction and error they fill, and any field a constructor skips stays null. Success
 * or failure is decided only by whether error is non-null, so a result built with both a
 * transaction and an error still reports isError as true.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

public final class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {

    /**
     * Fields are public and mutable, so assignments made after construction change what the
     * getters return.
     */
    @NonNull
    public String productIdentifier;
    public MRGSBillingProduct purchaseItem;
    public MRGSBillingEntities.MRGSBankTransaction transaction;
    public MRGSError error;
    public String developerPayload;

    public BankPurchaseResult(
            @NonNull String productIdentifier,
            MRGSBillingProduct purchaseItem,
            MRGSBillingEntities.MRGSBankTransaction transaction,
            String developerPayload) {

        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.developerPayload = developerPayload;
    }

    /**
     * Failure form: transaction stays null. BillingStub builds its results this way with a null
     * product.
     */
    public BankPurchaseResult(
            @NonNull String productIdentifier,
            MRGSBillingProduct purchaseItem,
            MRGSError error,
            String developerPayload) {

        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    /**
     * Sets both transaction and error; isError then reports true even though a transaction is
     * present.
     */
    public BankPurchaseResult(
            @NonNull String productIdentifier,
            MRGSBillingProduct purchaseItem,
            MRGSBillingEntities.MRGSBankTransaction transaction,
            MRGSError error,
            String developerPayload) {

        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    @NonNull
    @Override
    public String getDeveloperPayload() {
        // Null becomes an empty string so the @NonNull contract holds, while toString still prints
        // the raw field, which shows as null.
        return developerPayload == null ? "" : developerPayload;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @NonNull
    @Override
    public String getProductId() {
        return productIdentifier;
    }

    @Override
    public MRGSBillingProduct getPurchaseItem() {
        return purchaseItem;
    }

    @Override
    public MRGSBillingEntities.MRGSBankTransaction getTransaction() {
        return transaction;
    }

    @Override
    public boolean isError() {
        return error != null;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSBankPurchaseResult{" +
                "productIdentifier='" + productIdentifier + '\'' +
                ", purchaseItem=" + purchaseItem +
                ", transaction=" + transaction +
                ", error=" + error +
                ", developerPayload='" + developerPayload + '\'' +
                '}';
    }
}
