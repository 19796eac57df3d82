package games.my.mrgs.billing;

import android.app.Activity;

import com.huawei.hmf.tasks.OnSuccessListener;

/**
 * Passes the task result on as the foreground activity.
 */
public final class HuaweiActivitySuccessListener implements OnSuccessListener {
    public final Activity activity;

    public HuaweiActivitySuccessListener(Activity activity) {
        this.activity = activity;
    }

    /**
     * The task must yield an Activity, or the cast throws ClassCastException.
     */
    @Override // com.huawei.hmf.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        HuaweiBilling.onForegroundActivityCreate((Activity) obj);
    }
}
