/*
 * Receives the result of a successful Huawei task and passes it, as a consume result, to the
 * billing along with the product given at construction.
 */
package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;

import games.my.mrgs.billing.internal.huawei.HuaweiBillingProduct;

/**
 * Tells the billing that the consume task of the product succeeded.
 */
public final class HuaweiBillingSuccessListener implements OnSuccessListener {
    public final HuaweiBilling billing;
    public final HuaweiBillingProduct product;

    public HuaweiBillingSuccessListener(HuaweiBilling huaweiBilling, HuaweiBillingProduct huaweiBillingProduct) {
        this.billing = huaweiBilling;
        this.product = huaweiBillingProduct;
    }

    @Override // com.huawei.hmf.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        // The cast assumes the task produced a ConsumeOwnedPurchaseResult; any other result type
        // throws ClassCastException here.
        HuaweiBilling.onConsumeSuccess(this.billing, this.product, (ConsumeOwnedPurchaseResult) obj);
    }
}
