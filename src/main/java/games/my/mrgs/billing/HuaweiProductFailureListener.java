/*
 * Sends a failed Huawei task's exception to the billing's purchase-intent failure handler, with
 * the product captured at construction, so the billing knows which purchase attempt failed.
 */
package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnFailureListener;

import games.my.mrgs.billing.internal.huawei.HuaweiBillingProduct;

public final class HuaweiProductFailureListener implements OnFailureListener {
    public final HuaweiBilling billing;
    public final HuaweiBillingProduct product;

    public HuaweiProductFailureListener(HuaweiBilling huaweiBilling, HuaweiBillingProduct huaweiBillingProduct) {
        this.billing = huaweiBilling;
        this.product = huaweiBillingProduct;
    }

    @Override // com.huawei.hmf.tasks.OnFailureListener
    public void onFailure(Exception exc) {
        HuaweiBilling.onPurchaseIntentFailure(this.billing, this.product, exc);
    }
}
