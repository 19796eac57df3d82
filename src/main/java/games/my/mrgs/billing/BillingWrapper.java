/*
 * Gives callers one fixed billing object whose real backend can be swapped at runtime. Each
 * MRGSBilling call is forwarded to the current base, which is a BillingStub until setBase installs
 * another. Lifecycle, connection-start and purchase-validation calls are forwarded only when the
 * base also implements the matching interface; otherwise they are dropped. isInitialised reports
 * whether the base is anything other than the stub.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

import java.util.List;

public final class BillingWrapper extends MRGSBilling implements BillingStarter, OnLifecycleListener, OnPurchaseValidationListener {

    /**
     * Starts as the stub, so calls made before setBase get the stub's failure replies.
     */
    private MRGSBilling base = new BillingStub();

    @Override
    public void autoRestoreTransactions(boolean enable) {
        base.autoRestoreTransactions(enable);
    }

    @Override
    public void buyItem(String identifier) {
        base.buyItem(identifier);
    }

    /**
     * Unchecked cast: asking for the wrong subtype throws ClassCastException at the call site, not
     * here.
     */
    @NonNull
    public <T extends MRGSBilling> T getBase() {
        //noinspection unchecked
        return (T) base;
    }

    @Override
    public String getBillingName() {
        return base.getBillingName();
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return base.getLoadedProducts();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String identifier) {
        return base.getProductInfo(identifier);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return base.isBillingAvailable(context);
    }

    boolean isInitialised() {
        return base != null && !(base instanceof BillingStub);
    }

    @Override
    public void onStart() {
        // Stub and other bases without lifecycle support ignore onStart and onStop.
        if (base instanceof OnLifecycleListener) {
            OnLifecycleListener lifecycle = (OnLifecycleListener) base;
            lifecycle.onStart();
        }
    }

    @Override
    public void onStop() {
        if (base instanceof OnLifecycleListener) {
            OnLifecycleListener lifecycle = (OnLifecycleListener) base;
            lifecycle.onStop();
        }
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        base.openSubscriptionManager(activity);
    }

    @Override
    public void redeemPromoCode(String identifier) {
        base.redeemPromoCode(identifier);
    }

    @Override
    public void requestFail(int code, String message, String sq, MRGSMap sentRequest) {
        // Routes server validation results to the base. Results that arrive while the stub is
        // installed are discarded.
        if (base instanceof OnPurchaseValidationListener) {
            OnPurchaseValidationListener listener = (OnPurchaseValidationListener) base;
            listener.requestFail(code, message, sq, sentRequest);
        }
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest bankProductsRequest) {
        base.requestProductsInfo(bankProductsRequest);
    }

    @Override
    public void requestSuccess(String serverResponse, String sq, MRGSMap sentRequest) {
        if (base instanceof OnPurchaseValidationListener) {
            OnPurchaseValidationListener listener = (OnPurchaseValidationListener) base;
            listener.requestSuccess(serverResponse, sq, sentRequest);
        }
    }

    @Override
    public void restoreTransaction() {
        base.restoreTransaction();
    }

    /**
     * The delegate is not carried over to the new base, so setDelegate has to be called again
     * after a swap.
     */
    public void setBase(@NonNull final MRGSBilling base) {
        this.base = base;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        // Reaches only the current base; a later setBase leaves the new base without this
        // delegate.
        base.setDelegate(delegate);
    }

    @Override
    public void startConnection() {
        // Does nothing unless the base can start a connection, which the stub cannot.
        if (base instanceof BillingStarter) {
            BillingStarter starter = (BillingStarter) base;
            starter.startConnection();
        }
    }

    @Override
    public void buyItem(String identifier, String developerPayload) {
        base.buyItem(identifier, developerPayload);
    }

    @Override
    public void isBillingAvailable(@NonNull final Context context, final MRGSBillingAvailableCallback callback) {
        base.isBillingAvailable(context, callback);
    }

    @Override
    public void buyItem(final MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        base.buyItem(request);
    }
}
