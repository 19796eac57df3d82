package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnFailureListener;

import games.my.mrgs.billing.internal.huawei.HuaweiBillingProduct;

/**
 * Reports that the owned purchases could not be read to complete the validated product.
 */
public final class HuaweiAcknowledgeFailureListener implements OnFailureListener {
    public final HuaweiBilling billing;
    public final HuaweiBillingProduct product;

    public HuaweiAcknowledgeFailureListener(HuaweiBilling huaweiBilling, HuaweiBillingProduct huaweiBillingProduct) {
        this.billing = huaweiBilling;
        this.product = huaweiBillingProduct;
    }

    @Override // com.huawei.hmf.tasks.OnFailureListener
    public void onFailure(Exception exc) {
        HuaweiBilling.onConsumeOwnedPurchaseFailure(this.billing, this.product, exc);
    }
}
