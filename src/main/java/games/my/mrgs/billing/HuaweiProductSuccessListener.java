package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.ProductInfoResult;

import games.my.mrgs.billing.internal.huawei.HuaweiBillingProduct;

/**
 * Hands a successful product-info result to the billing, paired with the product that triggered
 * the request.
 */
public final class HuaweiProductSuccessListener implements OnSuccessListener {
    public final HuaweiBilling billing;
    public final HuaweiBillingProduct product;

    public HuaweiProductSuccessListener(HuaweiBilling huaweiBilling, HuaweiBillingProduct huaweiBillingProduct) {
        this.billing = huaweiBilling;
        this.product = huaweiBillingProduct;
    }

    /**
     * The task result must be a ProductInfoResult, or the cast throws ClassCastException.
     */
    @Override // com.huawei.hmf.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        HuaweiBilling.onConsumePurchaseSuccess(this.billing, this.product, (ProductInfoResult) obj);
    }
}
