/*
 * A single shared listener that ignores Huawei task failures, for tasks whose errors need no
 * handling.
 */
package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnFailureListener;

public final class HuaweiNoopFailureListener implements OnFailureListener {
    /**
     * The private constructor makes this the only instance.
     */
    public static final HuaweiNoopFailureListener INSTANCE = new HuaweiNoopFailureListener();

    private HuaweiNoopFailureListener() {
    }

    @Override // com.huawei.hmf.tasks.OnFailureListener
    public void onFailure(Exception e) {
    }
}
