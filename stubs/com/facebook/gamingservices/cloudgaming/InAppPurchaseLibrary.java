// Stand-in for Facebook cloud gaming's in-app purchases, and the store behind them.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One store per process, reached only when the game runs in the cloud (CloudGameLoginHandler);
 * elsewhere every request fails. What it sells is put in by its caller with addProduct. A purchase
 * ends as cancelled by the user (error USER_CANCELED), unless the caller's own payNextPurchase
 * came first. Purchases stay the player's until consumed; each carries a signed request (the
 * signature, a dot, the payload; both base64url) signed with APP_SECRET, which the game's server
 * knows. Every request answers on the main thread.
 */
public final class InAppPurchaseLibrary {
    public static final String APP_SECRET = "stand-in facebook app secret";
    private static final int USER_CANCELED = 2581004;

    private static final int NOT_IN_CLOUD = 1;
    private static final int UNKNOWN_PRODUCT = 100;
    private static final int UNKNOWN_PURCHASE = 101;

    private static final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    private static final Map<String, String> prices = new LinkedHashMap<>();
    private static final List<JSONObject> purchases = new ArrayList<>();
    private static boolean payNext;
    private static int lastPaymentId = 1000;

    private InAppPurchaseLibrary() {
    }

    /** Puts a product on sale at a price such as "0.99" in the currency. */
    public static synchronized void addProduct(String productId, String price, String currency) throws JSONException {
        // The catalog holds only what addProduct put in, titled with the product id itself,
        // whereas the real library returns the products configured for the app on Facebook.
        catalog.put(productId, new JSONObject()
                .put("productID", productId)
                .put("title", productId)
                .put("description", "The " + productId + " of the game")
                .put("price", price + " " + currency)
                .put("priceCurrencyCode", currency));
        prices.put(productId, price);
    }

    /** The next purchase is paid. */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    public static void onReady(Context context, DaemonRequest.Callback callback) {
        answer(callback, () -> null);
    }

    public static void getCatalog(Context context, DaemonRequest.Callback callback) {
        answer(callback, () -> new JSONArray(catalog.values()));
    }

    public static void getPurchases(Context context, DaemonRequest.Callback callback) {
        answer(callback, () -> new JSONArray(purchases));
    }

    public static void purchase(Context context, String productID, String developerPayload, DaemonRequest.Callback callback) {
        answer(callback, () -> {
            final JSONObject product = catalog.get(productID);
            if (product == null) {
                return new FacebookRequestError(UNKNOWN_PRODUCT, "Product is not on sale: " + productID);
            }
            // No payment dialog is shown: a purchase fails as cancelled unless payNextPurchase ran
            // before it, and a paid purchase clears that flag again, whereas with the real library
            // the player decides in Facebook's payment dialog.
            if (!payNext) {
                return new FacebookRequestError(USER_CANCELED, "The user closed the payment dialog.");
            }
            payNext = false;
            final JSONObject payload = new JSONObject()
                    .put("paymentID", String.valueOf(++lastPaymentId))
                    .put("productID", productID)
                    .put("purchaseTime", System.currentTimeMillis() / 1000)
                    .putOpt("developerPayload", developerPayload);
            final JSONObject purchase = new JSONObject(payload.toString())
                    .put("signedRequest", sign(payload.toString()))
                    .put("isConsumed", false)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchasePrice", new JSONObject()
                            .put("amount", prices.get(productID))
                            .put("currency", product.getString("priceCurrencyCode")));
            purchases.add(purchase);
            return purchase;
        });
    }

    public static void consumePurchase(Context context, String purchaseToken, DaemonRequest.Callback callback) {
        answer(callback, () -> {
            for (JSONObject purchase : purchases) {
                if (purchase.getString("purchaseToken").equals(purchaseToken)) {
                    purchases.remove(purchase);
                    return new JSONObject().put("success", true);
                }
            }
            return new FacebookRequestError(UNKNOWN_PURCHASE, "No purchase with this token");
        });
    }

    private interface Request {
        /** A JSONObject, a JSONArray, a FacebookRequestError or null. */
        Object run() throws JSONException;
    }

    private static void answer(DaemonRequest.Callback callback, Request request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Object result;
            synchronized (InAppPurchaseLibrary.class) {
                try {
                    result = CloudGameLoginHandler.isRunningInCloud() ? request.run()
                            : new FacebookRequestError(NOT_IN_CLOUD, "The game does not run in the cloud");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            callback.onCompleted(new GraphResponse(
                    result instanceof FacebookRequestError ? (FacebookRequestError) result : null,
                    result instanceof JSONObject ? (JSONObject) result : null,
                    result instanceof JSONArray ? (JSONArray) result : null));
        });
    }

    private static String sign(String payload) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(APP_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            final Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            return base64.encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)))
                    + "." + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
