/*
 * Sends a failed Huawei task's exception to the billing's owned-purchase consume failure handler,
 * with the product captured at construction, so the failure is tied to that product.
 */
package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnFailureListener;

import games.my.mrgs.billing.internal.huawei.HuaweiBillingProduct;

public final class HuaweiProductFailureHandler implements OnFailureListener {
    public final HuaweiBilling billing;
    public final HuaweiBillingProduct product;

    public HuaweiProductFailureHandler(HuaweiBilling huaweiBilling, HuaweiBillingProduct huaweiBillingProduct) {
        this.billing = huaweiBilling;
        this.product = huaweiBillingProduct;
    }

    @Override // com.huawei.hmf.tasks.OnFailureListener
    public void onFailure(Exception exc) {
        HuaweiBilling.onConsumeOwnedPurchaseFailure(this.billing, this.product, exc);
    }
}
