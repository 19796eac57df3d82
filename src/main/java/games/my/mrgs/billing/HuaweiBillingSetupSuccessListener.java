/*
 * Adapts the Huawei task API's success callback to HuaweiBilling: the billing given at
 * construction gets each IsEnvReadyResult unchanged through onBillingSetupFinished, and only the
 * success path passes through this listener.
 */
package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.IsEnvReadyResult;

/**
 * Hands the result of the environment check to the billing.
 */
public final class HuaweiBillingSetupSuccessListener implements OnSuccessListener<IsEnvReadyResult> {
    public final HuaweiBilling billing;

    public HuaweiBillingSetupSuccessListener(HuaweiBilling huaweiBilling) {
        this.billing = huaweiBilling;
    }

    @Override // com.huawei.hmf.tasks.OnSuccessListener
    public void onSuccess(IsEnvReadyResult result) {
        this.billing.onBillingSetupFinished(result);
    }
}
