/*
 * Models one owned purchase parsed from the Facebook cloud-gaming purchase JSON, keeping the
 * source object beside the extracted fields. The from factory runs the constructor, which needs a
 * non-empty productID and reads every other field with optional lookups, so absent fields become
 * defaults instead of errors. type is the only mutable field: it is not in the JSON, and
 * OwnedPurchasesCollector fills it through the package-private setType using its product map.
 */
package games.my.mrgs.billing.internal.facebook;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

public final class Purchase {
    private static final String J_PAYMENT_ID = "paymentID";
    private static final String J_SIGNED_REQUEST = "signedRequest";
    private static final String J_PURCHASE_TIME = "purchaseTime";
    private static final String J_PRODUCT_ID = "productID";
    private static final String J_DEVELOPER_PAYLOAD = "developerPayload";
    private static final String J_IS_CONSUMED = "isConsumed";
    private static final String J_PURCHASE_TOKEN = "purchaseToken";
    private static final String J_PRICE = "purchasePrice";
    private static final String J_PRICE_AMOUNT = "amount";
    private static final String J_PRICE_CURRENCY = "currency";

    /**
     * The unmodified source JSON, returned by getOriginalPurchase and printed whole by toString.
     */
    @NonNull
    private final JSONObject originalPurchase;
    @NonNull
    private final String sku;
    @NonNull
    private final String paymentId;
    @NonNull
    private final String price;
    @NonNull
    private final String currency;
    private final long purchaseTime;
    @NonNull
    private final String purchaseToken;
    @NonNull
    private final String signedRequest;
    @NonNull
    private final String developerPayload;
    private final boolean isConsumed;

    private String type;

    @NonNull
    public static Purchase from(@NonNull final JSONObject item) {
        return new Purchase(item);
    }

    private Purchase(@NonNull final JSONObject item) {
        this.originalPurchase = item;

        // A missing or empty productID throws IllegalArgumentException; OwnedPurchasesCollector
        // catches it and leaves the entry out.
        sku = item.optString(J_PRODUCT_ID, "");
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
        paymentId = MRGSJson.optString(item, J_PAYMENT_ID);
        // optLong gives 0 when purchaseTime is absent or not numeric.
        purchaseTime = item.optLong(J_PURCHASE_TIME);
        purchaseToken = MRGSJson.optString(item, J_PURCHASE_TOKEN);
        signedRequest = MRGSJson.optString(item, J_SIGNED_REQUEST);
        developerPayload = MRGSJson.optString(item, J_DEVELOPER_PAYLOAD);
        // optBoolean gives false when isConsumed is absent.
        isConsumed = item.optBoolean(J_IS_CONSUMED);
        // Price and currency sit in a nested purchasePrice object, and both become empty strings
        // when it is missing. Example: {"purchasePrice":{"amount":"0.99","currency":"USD"}} gives
        // price "0.99" and currency "USD".
        final JSONObject jPrice = item.optJSONObject(J_PRICE);
        price = jPrice != null ? MRGSJson.optString(jPrice, J_PRICE_AMOUNT) : "";
        currency = jPrice != null ? MRGSJson.optString(jPrice, J_PRICE_CURRENCY) : "";
    }

    @NonNull
    public JSONObject getOriginalPurchase() {
        return originalPurchase;
    }

    @NonNull
    public String getSku() {
        return sku;
    }

    @NonNull
    public String getPaymentId() {
        return paymentId;
    }

    @NonNull
    public String getPrice() {
        return price;
    }

    @NonNull
    public String getCurrency() {
        return currency;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @NonNull
    public String getSignedRequest() {
        return signedRequest;
    }

    @NonNull
    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isConsumed() {
        return isConsumed;
    }

    @NonNull
    public String getType() {
        // Returns null until setType has run.
        return type;
    }

    void setType(@NonNull String type) {
        this.type = type;
    }

    @NonNull
    @Override
    public String toString() {
        return "Purchase{" +
                "originalPurchase=" + originalPurchase +
                ", sku='" + sku + '\'' +
                ", paymentId='" + paymentId + '\'' +
                ", price='" + price + '\'' +
                ", currency='" + currency + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", signedRequest='" + signedRequest + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", isConsumed=" + isConsumed +
                ", type='" + type + '\'' +
                '}';
    }
}
