/*
 * Builds a BillingProduct from one catalog entry of the Facebook cloud-gaming JSON. It copies the
 * product id, title, description, price and currency code into the inherited fields and keeps the
 * source object for getOriginalProduct.
 */
package games.my.mrgs.billing.internal.facebook;

import androidx.annotation.NonNull;

import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

public final class Product extends BillingProduct {
    private static final String J_PRODUCT_ID = "productID";
    private static final String J_DESCRIPTION = "description";
    private static final String J_TITLE = "title";
    private static final String J_PRICE = "price";
    private static final String J_PRICE_CURRENCY_CODE = "priceCurrencyCode";

    @NonNull
    private final JSONObject originalProduct;

    @NonNull
    public static Product from(@NonNull final JSONObject item) {
        return new Product(item);
    }

    private Product(@NonNull final JSONObject item) {
        originalProduct = item;

        // The SKU is the only required field: a missing or empty productID throws, and
        // ProductCollector catches this to skip the entry. The other fields use optString, so an
        // absent key gives an empty string.
        sku = item.optString(J_PRODUCT_ID, "");
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
        title = item.optString(J_TITLE);
        description = item.optString(J_DESCRIPTION);

        price = item.optString(J_PRICE);

        currency = item.optString(J_PRICE_CURRENCY_CODE);
    }

    @NonNull
    public JSONObject getOriginalProduct() {
        return originalProduct;
    }
}
