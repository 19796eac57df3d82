package games.my.mrgs.billing;

import android.app.Activity;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.PurchaseIntentResult;

import games.my.mrgs.billing.internal.huawei.HuaweiBillingProduct;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.StatusFix;

/**
 * Opens the store's purchase screen, which the created purchase intent resolves to, through the
 * proxy activity. An intent without a screen fails the purchase of the product.
 */
public final class HuaweiPurchaseIntentSuccessListener implements OnSuccessListener<PurchaseIntentResult> {
    public final HuaweiBilling billing;
    public final HuaweiBillingProduct product;
    public final Activity activity;

    public HuaweiPurchaseIntentSuccessListener(HuaweiBilling huaweiBilling, HuaweiBillingProduct huaweiBillingProduct, Activity activity) {
        this.billing = huaweiBilling;
        this.product = huaweiBillingProduct;
        this.activity = activity;
    }

    @Override // com.huawei.hmf.tasks.OnSuccessListener
    public void onSuccess(PurchaseIntentResult result) {
        final StatusFix resolution = new StatusFix(result.getStatus());
        if (resolution.hasResolution()) {
            HuaweiBillingProxyActivity.launchBilling(this.activity, resolution);
        } else {
            HuaweiBilling.onPurchaseIntentFailure(this.billing, this.product, new IapApiException(result.getStatus()));
        }
    }
}
