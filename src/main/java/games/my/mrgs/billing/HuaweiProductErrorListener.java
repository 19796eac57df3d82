/*
 * Sends a failed Huawei task's exception to the billing's consume-failure handler, along with the
 * product the task was started for; both are captured at construction.
 */
package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnFailureListener;

import games.my.mrgs.billing.internal.huawei.HuaweiBillingProduct;

public final class HuaweiProductErrorListener implements OnFailureListener {
    public final HuaweiBilling billing;
    public final HuaweiBillingProduct product;

    public HuaweiProductErrorListener(HuaweiBilling huaweiBilling, HuaweiBillingProduct huaweiBillingProduct) {
        this.billing = huaweiBilling;
        this.product = huaweiBillingProduct;
    }

    @Override // com.huawei.hmf.tasks.OnFailureListener
    public void onFailure(Exception exc) {
        HuaweiBilling.onConsumeFailure(this.billing, this.product, exc);
    }
}
