// Stand-in for Huawei IAP: a product on sale.
package com.huawei.hms.iap.entity;

import java.util.Locale;

/**
 * Named after its id, with its price shown as the currency code and the amount, e.g. "USD 0.99";
 * there is no discount, so the original price is the price.
 */
public final class ProductInfo {
    private final String productId;
    private final int priceType;
    private final long microsPrice;
    private final String currency;

    public ProductInfo(String productId, int priceType, long microsPrice, String currency) {
        this.productId = productId;
        this.priceType = priceType;
        this.microsPrice = microsPrice;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getProductName() {
        return productId;
    }

    public String getProductDesc() {
        return "The " + productId + " of the game";
    }

    public String getPrice() {
        return String.format(Locale.US, "%s %.2f", currency, microsPrice / 1e6);
    }

    public String getOriginalLocalPrice() {
        return getPrice();
    }

    public long getOriginalMicroPrice() {
        return microsPrice;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }
}
