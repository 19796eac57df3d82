/*
 * Forwards every My Games billing call to a replaceable backend held in base. Until setBase is
 * called, calls go to a BillingStub; the billing module installs a MyGamesBilling backend during
 * init, after which the same forwarding methods reach it.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

final class MyGameBillingWrapper extends MRGSMyGamesBilling
{
    /**
     * Typed as MRGSBilling so it can hold the BillingStub default, while setBase accepts only My
     * Games backends.
     */
    private MRGSBilling base;

    MyGameBillingWrapper()
    {
        // Calls made before the module installs a backend reach this stub instead of failing on a
        // null base.
        this.base = new BillingStub();
    }

    /**
     * Replaces the backend for every later call; objects already passed to the old backend, such
     * as a delegate, are not moved over.
     */
    public void setBase(@NonNull MRGSMyGamesBilling base)
    {
        this.base = base;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        // The delegate is stored by the current backend, so it must be set again after a later
        // setBase.
        base.setDelegate(delegate);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return base.isBillingAvailable(context);
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        // Results arrive through the callback from whichever backend is installed when the call is
        // made.
        base.isBillingAvailable(context, callback);
    }

    @Override
    public void buyItem(String productId) {
        base.buyItem(productId);
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        base.buyItem(productId, developerPayload);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        base.buyItem(purchaseRequest);
    }

    @Override
    public void restoreTransaction() {
        base.restoreTransaction();
    }

    @Override
    public void autoRestoreTransactions(boolean isActive) {
        base.autoRestoreTransactions(isActive);
    }

    @Override
    public void redeemPromoCode(String code) {
        base.redeemPromoCode(code);
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        base.openSubscriptionManager(activity);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        base.requestProductsInfo(request);
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return base.getProductInfo(productId);
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        // Returns whatever list the backend returns; the wrapper neither copies nor caches
        // products.
        return base.getLoadedProducts();
    }

    @Override
    public String getBillingName() {
        // Reports the current backend's name, so it changes after setBase.
        return base.getBillingName();
    }
}
