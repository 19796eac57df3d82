// Stand-in for Samsung IAP: a product the user owns (a consumable until it is consumed).
package com.samsung.android.sdk.iap.lib.vo;

public final class OwnedProductVo extends BaseVo {

    public OwnedProductVo(String jsonString) {
        super(jsonString);
    }

    public String getPaymentId() {
        return json.optString("mPaymentId");
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }
}
