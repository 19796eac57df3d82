/*
 * Huawei task callback that carries the billing and the product it was registered for. On success
 * it passes both, together with the owned purchases result, to HuaweiBilling.onAcknowledgeSuccess.
 */
package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;

import games.my.mrgs.billing.internal.huawei.HuaweiBillingProduct;

/**
 * Hands the owned purchases to the billing, paired with the validated product that isn't consumed.
 */
public final class HuaweiAcknowledgeSuccessListener implements OnSuccessListener<OwnedPurchasesResult> {
    public final HuaweiBilling billing;
    public final HuaweiBillingProduct product;

    public HuaweiAcknowledgeSuccessListener(HuaweiBilling huaweiBilling, HuaweiBillingProduct huaweiBillingProduct) {
        this.billing = huaweiBilling;
        this.product = huaweiBillingProduct;
    }

    @Override // com.huawei.hmf.tasks.OnSuccessListener
    public void onSuccess(OwnedPurchasesResult result) {
        HuaweiBilling.onAcknowledgeSuccess(this.billing, this.product, result);
    }
}
