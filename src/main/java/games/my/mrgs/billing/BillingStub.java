/*
 * Stands in for a billing backend before one is set up: every operation logs a debug message and,
 * where the call expects an answer, reports failure. Purchase and promo calls send the delegate a
 * failed purchase result with error code 0, product requests send a products error, and
 * availability checks answer false. Queries return "unknown", an empty list or null. Delegate
 * callbacks fire only after setDelegate has stored a non-null delegate; before that, failures show
 * up only in the log.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collections;
import java.util.List;

final class BillingStub extends MRGSBilling {

    private final String errorMessage = "billing wasn't initialized";
    /**
     * Starts empty, so calls made before setDelegate skip the callbacks.
     */
    private Optional<MRGSBillingDelegate> delegateOptional = Optional.empty();

    BillingStub() {
        super();
    }

    private void failedProductsRequest() {
        if (delegateOptional != null && delegateOptional.isPresent()) {
            BankProductsResponse bankProductsResponse =
                    BankProductsResponse.newInstance(
                            MRGSBillingError.MRGSBillingError(
                                    0,
                                    errorMessage
                            )
                    );

            delegateOptional.get().onReceiveProductsError(bankProductsResponse);
        }
    }

    private void failedPurchaseRequest(String identifier, String developerPayload) {
        // Without a delegate the failure is dropped rather than reported.
        if (delegateOptional != null && delegateOptional.isPresent()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(0, errorMessage);
            // Product is null because the stub has no catalog, and this constructor leaves the
            // transaction null.
            BankPurchaseResult result = new BankPurchaseResult(identifier, null, error, developerPayload);
            delegateOptional.get().onReceiveFailedPurchase(result);
        }
    }

    private void logWarning() {
        MRGSLog.d(errorMessage);
    }

    @NonNull
    public static BillingStub newInstance() {
        return new BillingStub();
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
        MRGSLog.function();
        logWarning();
    }

    @Override
    public void buyItem(String identifier) {
        MRGSLog.function();
        logWarning();
        failedPurchaseRequest(identifier, "");
    }

    @Override
    public String getBillingName() {
        MRGSLog.function();
        logWarning();
        return "unknown";
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        logWarning();
        // Collections.emptyList is immutable, so callers cannot add to the returned list.
        return Collections.emptyList();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String identifier) {
        MRGSLog.function();
        logWarning();
        return null;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        logWarning();
        return false;
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.function();
        logWarning();
    }

    @Override
    public void redeemPromoCode(String identifier) {
        MRGSLog.function();
        logWarning();
        // A promo code is reported back as a failed purchase, with the code in the product id
        // slot.
        failedPurchaseRequest(identifier, "");
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        logWarning();
        failedProductsRequest();
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        logWarning();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        logWarning();
        // Replaces any earlier delegate; passing null wraps to empty and stops callbacks.
        this.delegateOptional = Optional.ofNullable(delegate);
    }

    @Override
    public void isBillingAvailable(@NonNull final Context context, final MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        logWarning();
        if (callback != null) {
            callback.onAvailable(false);
        }
    }

    @Override
    public void buyItem(String identifier, String developerPayload) {
        MRGSLog.function();
        logWarning();
        failedPurchaseRequest(identifier, developerPayload);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();
        logWarning();
        // purchaseRequest must be non-null. Its payload is not forwarded; an empty string is sent
        // instead.
        failedPurchaseRequest(purchaseRequest.getProductId(), "");
    }
}
