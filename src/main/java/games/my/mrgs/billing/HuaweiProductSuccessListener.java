/*
 * Completes a Huawei owned-purchases query: it casts the task result and passes it, with the
 * stored billing and product, to the billing's static handler.
 */
package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;

import games.my.mrgs.billing.internal.huawei.HuaweiBillingProduct;

/**
 * Hands the owned purchases to the billing, paired with the validated product to consume.
 */
public final class HuaweiProductSuccessListener implements OnSuccessListener {
    public final HuaweiBilling billing;
    public final HuaweiBillingProduct product;

    public HuaweiProductSuccessListener(HuaweiBilling huaweiBilling, HuaweiBillingProduct huaweiBillingProduct) {
        this.billing = huaweiBilling;
        this.product = huaweiBillingProduct;
    }

    @Override // com.huawei.hmf.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        // Any result that is not an OwnedPurchasesResult throws ClassCastException here, while the
        // task is delivering its success.
        HuaweiBilling.onOwnedPurchasesForConsume(this.billing, this.product, (OwnedPurchasesResult) obj);
    }
}
