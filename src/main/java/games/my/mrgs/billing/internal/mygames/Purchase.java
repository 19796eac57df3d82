/*
 * Wraps one purchase record received as JSON text and reads order, product, payload and state
 * through optional lookups that return empty strings or defaults for missing fields. Unlike
 * Product, the constructor requires only parseable JSON and does not check for a product id.
 * Equality and hashing use the serialized JSON text.
 */
package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {

    static final String J_ORDER_ID = "orderId";
    static final String J_PRODUCT_ID = "productId";
    static final String J_PURCHASE_STATE = "purchaseState";
    static final String J_DEVELOPER_PAYLOAD = "developerPayload";

    private final JSONObject originalJson;

    /**
     * Exists only in source, so at runtime the state is a plain int.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState {

        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    Purchase(@NonNull String json) throws JSONException {
        this.originalJson = new JSONObject(json);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof Purchase)) {
            return false;
        }

        Purchase purchase = (Purchase) object;
        return TextUtils.equals(originalJson.toString(), purchase.getOriginalJson());
    }

    @NonNull
    public String getDeveloperPayload() {
        return originalJson.optString(J_DEVELOPER_PAYLOAD);
    }

    @NonNull
    public String getOrderId() {
        return originalJson.optString(J_ORDER_ID);
    }

    @NonNull
    public String getOriginalJson() {
        return originalJson.toString();
    }

    /**
     * Get the purchase state of the order, {@link PurchaseState#PURCHASED} if absent.
     */
    public int getPurchaseState() {
        // optInt also converts a numeric string such as "2" to 2; a value that is not numeric
        // falls back to PURCHASED as well.
        return originalJson.optInt(J_PURCHASE_STATE, PurchaseState.PURCHASED);
    }

    @NonNull
    public String getSku() {
        return originalJson.optString(J_PRODUCT_ID);
    }

    @Override
    public int hashCode() {
        return originalJson.toString().hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson.toString();
    }
}
