/*
 * Adapts a Huawei IAP ProductInfo into the shared BillingProduct fields and keeps the ProductInfo
 * for callers that need the store's own data.
 */
package games.my.mrgs.billing.internal.huawei;

import androidx.annotation.NonNull;

import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.billing.BillingProduct;

public class HuaweiBillingProduct extends BillingProduct {
    @NonNull
    private final ProductInfo productInfo;

    @NonNull
    public static HuaweiBillingProduct fromProductInfo(@NonNull ProductInfo productInfo) {
        return new HuaweiBillingProduct(productInfo);
    }

    private HuaweiBillingProduct(@NonNull ProductInfo productInfo) {
        this.productInfo = productInfo;

        sku = productInfo.getProductId();
        title = productInfo.getProductName();
        description = productInfo.getProductDesc();
        price = productInfo.getPrice();
        originalPrice = productInfo.getOriginalLocalPrice();
        // Uses the original price in micros when it is positive and otherwise the current micros
        // price. Example: an original of 0 with a micros price of 990000 gives "990000".
        if (productInfo.getOriginalMicroPrice() > 0) {
            originalPriceMicros = Long.toString(productInfo.getOriginalMicroPrice());
        } else {
            originalPriceMicros = Long.toString(productInfo.getMicrosPrice());
        }
        currency = productInfo.getCurrency();
    }

    @NonNull
    public ProductInfo getProductInfo() {
        return productInfo;
    }
}
