package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnSuccessListener;

/**
 * Hands the loaded player info to the billing once the task succeeds.
 */
public final class HuaweiBillingSuccessListener implements OnSuccessListener {
    public final HuaweiBilling billing;

    public HuaweiBillingSuccessListener(HuaweiBilling huaweiBilling) {
        this.billing = huaweiBilling;
    }

    /**
     * The task result must be a GamePlayerInfo, or the cast throws.
     */
    @Override // com.huawei.hmf.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        HuaweiBilling.onPlayerInfoLoaded(this.billing, (HuaweiBilling.GamePlayerInfo) obj);
    }
}
