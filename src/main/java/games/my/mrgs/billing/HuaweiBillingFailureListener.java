/*
 * Forwards the exception of a failed Huawei task to the billing's environment-check failure
 * handler, using the billing captured at construction.
 */
package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnFailureListener;

public final class HuaweiBillingFailureListener implements OnFailureListener {
    public final HuaweiBilling billing;

    public HuaweiBillingFailureListener(HuaweiBilling huaweiBilling) {
        this.billing = huaweiBilling;
    }

    @Override // com.huawei.hmf.tasks.OnFailureListener
    public final void onFailure(Exception exc) {
        HuaweiBilling.onEnvCheckFailure(this.billing, exc);
    }
}
