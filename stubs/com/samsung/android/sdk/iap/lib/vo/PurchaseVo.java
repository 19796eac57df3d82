// Stand-in for Samsung IAP: a payment made.
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Reads the payment's ids and verify URL from its JSON.
 */
public final class PurchaseVo extends BaseVo {

    public PurchaseVo(String jsonString) {
        super(jsonString);
    }

    public String getPaymentId() {
        return json.optString("mPaymentId");
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    public String getVerifyUrl() {
        return json.optString("mVerifyUrl");
    }
}
