package games.my.mrgs.billing.internal.mygames;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads what the checkout page reports through mrgsMarketPaymentCallback: a JSON object with the
 * result "code" (0 paid), a "message" and the store's "orderId".
 */
final class BillingHelper {
    private static final String J_CODE = "code";
    private static final String J_MESSAGE = "message";

    private BillingHelper() {
    }

    /**
     * Data that isn't such an object gives code 6 (error).
     */
    @NonNull
    static OperationResult purchaseOperationResult(String jsData) {
        try {
            final JSONObject data = new JSONObject(jsData);
            return OperationResult.newBuilder()
                    .setResponseCode(data.getInt(J_CODE))
                    .setResponseMessage(data.optString(J_MESSAGE))
                    .build();
        } catch (JSONException | NullPointerException e) {
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("Invalid payment data: " + jsData)
                    .build();
        }
    }

    /**
     * The purchase as Purchase reads it: the page's order id, with the product id and payload the
     * checkout was launched with. Only a paid result (code 0) is a purchased one.
     */
    @NonNull
    static String createPurchaseResultJson(@Nullable Bundle extraData, String jsData) {
        final JSONObject purchase = new JSONObject();
        try {
            final JSONObject data = new JSONObject(jsData);
            purchase.put(Purchase.J_ORDER_ID, data.optString(Purchase.J_ORDER_ID));
            purchase.put(Purchase.J_PURCHASE_STATE, data.optInt(J_CODE, -1) == 0
                    ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.UNSPECIFIED_STATE);
            if (extraData != null) {
                purchase.put(Purchase.J_PRODUCT_ID, extraData.getString(MyGamesBillingActivity.EXTRA_PRODUCT_ID));
                purchase.put(Purchase.J_DEVELOPER_PAYLOAD, extraData.getString(MyGamesBillingActivity.EXTRA_DEVELOPER_PAYLOAD));
            }
        } catch (JSONException ignored) {
            // Whatever was read stays in the purchase.
        }
        return purchase.toString();
    }
}
