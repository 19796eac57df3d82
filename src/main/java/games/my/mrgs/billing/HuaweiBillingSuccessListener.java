package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;

/**
 * Tells the billing that the consume task succeeded.
 */
public final class HuaweiBillingSuccessListener implements OnSuccessListener {
    public final HuaweiBilling billing;

    public HuaweiBillingSuccessListener(HuaweiBilling huaweiBilling) {
        this.billing = huaweiBilling;
    }

    @Override // com.huawei.hmf.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        HuaweiBilling.onPlayerInfoLoaded(this.billing, (ConsumeOwnedPurchaseResult) obj);
    }
}
