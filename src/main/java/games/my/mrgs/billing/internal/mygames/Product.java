/*
 * Wraps one product description received as JSON text and reads its fields on demand through
 * optional lookups, so a missing field yields an empty string or a default rather than an error.
 * The constructor is the only validation: the text must parse and carry a non-empty productId.
 * Equality and hashing both use the serialized JSON text.
 */
package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class Product {

    private static final String J_PRODUCT_ID = "productId";
    private static final String J_MARKET_LINK = "linkToMarket";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";
    private static final String J_LOCALIZED_PRICE = "localizedPrice";
    private static final String J_PRICE_CURRENCY = "priceCurrency";
    private static final String J_PRICE_AMOUNT = "priceAmount";

    private final JSONObject originalJson;

    /**
     * Throws JSONException for text that does not parse, and IllegalArgumentException when
     * productId is missing or empty.
     */
    Product(@NonNull String json) throws JSONException {
        this.originalJson = new JSONObject(json);

        if (TextUtils.isEmpty(originalJson.optString(J_PRODUCT_ID))) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof Product)) {
            return false;
        }

        Product product = (Product) object;
        return TextUtils.equals(getOriginalJson(), product.getOriginalJson());
    }

    /**
     * Human readable product description.
     */
    @NonNull
    public String getDescription() {
        return originalJson.optString(J_DESCRIPTION);
    }

    @NonNull
    final String getMarketLink() {
        // Read by launchBilling to fill the market URL extra.
        return originalJson.optString(J_MARKET_LINK);
    }

    @NonNull
    public String getOriginalJson() {
        return originalJson.toString();
    }

    /**
     * Localized price string of the product.
     */
    @NonNull
    public String getPrice() {
        return originalJson.optString(J_LOCALIZED_PRICE);
    }

    public long getPriceAmountMicros() {
        // optDouble yields NaN when priceAmount is absent or not numeric, and casting NaN to long
        // gives 0; otherwise 1.5 becomes 1500000, with any fraction of a micro cut off by the
        // cast.
        double priceDouble = originalJson.optDouble(J_PRICE_AMOUNT);
        return (long) (priceDouble * 1000000);
    }

    /**
     * Currency code for price.
     */
    @NonNull
    public String getPriceCurrencyCode() {
        return originalJson.optString(J_PRICE_CURRENCY);
    }

    @NonNull
    public String getSku() {
        return originalJson.optString(J_PRODUCT_ID);
    }

    @NonNull
    public String getTitle() {
        return originalJson.optString(J_TITLE);
    }

    @Override
    public int hashCode() {
        return getOriginalJson().hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "Product: " + originalJson.toString();
    }
}
