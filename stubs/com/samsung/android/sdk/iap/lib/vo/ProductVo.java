// Stand-in for Samsung IAP: a product on sale.
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Reads the name, description, price and currency from the product's JSON.
 */
public final class ProductVo extends BaseVo {

    public ProductVo(String jsonString) {
        super(jsonString);
    }

    public String getItemName() {
        return json.optString("mItemName");
    }

    public String getItemDesc() {
        return json.optString("mItemDesc");
    }

    public Double getItemPrice() {
        return json.optDouble("mItemPrice");
    }

    public String getItemPriceString() {
        return json.optString("mItemPriceString");
    }

    public String getCurrencyCode() {
        return json.optString("mCurrencyCode");
    }
}
