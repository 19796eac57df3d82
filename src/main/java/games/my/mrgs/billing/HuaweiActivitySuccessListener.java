package games.my.mrgs.billing;

import android.app.Activity;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.StartIapActivityResult;

/**
 * Shows the store screen that the task answered with, from the activity.
 */
public final class HuaweiActivitySuccessListener implements OnSuccessListener {
    public final Activity activity;

    public HuaweiActivitySuccessListener(Activity activity) {
        this.activity = activity;
    }

    @Override // com.huawei.hmf.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        ((StartIapActivityResult) obj).startActivity(this.activity);
    }
}
