// Stand-in for Google Play Billing: the client and the store behind it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One store per process. What it sells is put in by its caller (a test, the launcher) with
 * addProduct. A purchase flow ends as cancelled by the user, unless the caller's own
 * payNextPurchase came first (or deferNextPurchase, for a payment that stays pending until
 * payPendingPurchases). Purchases stay owned until consumed; their JSON is signed with
 * SIGNING_KEY, which the game's server knows. The flow's outcome comes on the main thread, the
 * other answers on the calling thread.
 */
public final class BillingClient {
    public static final String SIGNING_KEY = "stand-in play signing key";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int STATE_PAID = 0;
    private static final int STATE_PENDING = 4;

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static Integer nextPurchaseState = null;
    private static int orders = 0;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Puts a product on sale, given as the store's product JSON. */
    public static synchronized void addProduct(String skuDetailsJson) throws JSONException {
        final SkuDetails details = new SkuDetails(skuDetailsJson);
        products.put(details.getSku(), details);
    }

    /** The next purchase flow is paid. */
    public static synchronized void payNextPurchase() {
        nextPurchaseState = STATE_PAID;
    }

    /** The next purchase flow ends with a payment that is still pending. */
    public static synchronized void deferNextPurchase() {
        nextPurchaseState = STATE_PENDING;
    }

    /** Every pending payment goes through. */
    public static synchronized void payPendingPurchases() throws JSONException {
        for (int i = 0; i < purchases.size(); i++) {
            final Purchase purchase = purchases.get(i);
            if (purchase.getPurchaseState() == 2) {
                purchases.set(i, signed(new JSONObject(purchase.getOriginalJson()).put("purchaseState", STATE_PAID)));
            }
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Sets ready and reports OK at once, on the calling thread. Play Billing connects
     * asynchronously and can fail. It can also later call onBillingServiceDisconnected, which this
     * stub never does, so isReady stays true once set.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(BillingResult.of(OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The activity is ignored and no payment sheet appears. Unlike Play Billing, which needs the
     * UI thread here, this may be called from any thread.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResult.of(SERVICE_DISCONNECTED, "Not connected to the store.");
        }
        final String sku = params.skuDetails.getSku();
        final List<Purchase> result;
        synchronized (BillingClient.class) {
            if (!products.containsKey(sku)) {
                return BillingResult.of(ITEM_UNAVAILABLE, "Item is not on sale: " + sku);
            }
            for (Purchase owned : purchases) {
                if (owned.getSkus().contains(sku)) {
                    return BillingResult.of(ITEM_ALREADY_OWNED, "Item is already owned: " + sku);
                }
            }
            final Integer state = nextPurchaseState;
            nextPurchaseState = null;
            if (state == null) {
                result = null;
            } else {
                try {
                    final Purchase purchase = signed(new JSONObject()
                            .put("orderId", String.format("GPA.0000-0000-0000-%05d", ++orders))
                            .put("packageName", context.getPackageName())
                            .put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", state)
                            .put("purchaseToken", UUID.randomUUID().toString())
                            .put("quantity", 1)
                            .put("acknowledged", false)
                            .putOpt("obfuscatedAccountId", params.obfuscatedAccountId)
                            .putOpt("obfuscatedProfileId", params.obfuscatedProfileId));
                    if (params.subscriptionUpdate != null) {
                        remove(params.subscriptionUpdate.oldPurchaseToken);
                    }
                    purchases.add(purchase);
                    result = Collections.singletonList(purchase);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(result != null
                ? BillingResult.of(OK, "") : BillingResult.of(USER_CANCELED, "The user closed the payment sheet."), result));
        return BillingResult.of(OK, "");
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener responseListener) {
        final List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases) {
                final SkuDetails product = products.get(purchase.getSkus().get(0));
                if (product != null && product.getType().equals(type)) {
                    owned.add(purchase);
                }
            }
        }
        responseListener.onQueryPurchasesResponse(BillingResult.of(OK, ""), owned);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean found = false;
        synchronized (BillingClient.class) {
            for (int i = 0; i < purchases.size(); i++) {
                if (purchases.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                    try {
                        purchases.set(i, signed(new JSONObject(purchases.get(i).getOriginalJson()).put("acknowledged", true)));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    found = true;
                }
            }
        }
        responseListener.onAcknowledgePurchaseResponse(found ? BillingResult.of(OK, "") : BillingResult.of(ITEM_NOT_OWNED, "No such purchase."));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        final boolean found;
        synchronized (BillingClient.class) {
            found = remove(params.purchaseToken);
        }
        responseListener.onConsumeResponse(found ? BillingResult.of(OK, "") : BillingResult.of(ITEM_NOT_OWNED, "No such purchase."), params.purchaseToken);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                final SkuDetails product = products.get(sku);
                if (product != null && product.getType().equals(params.type)) {
                    found.add(product);
                }
            }
        }
        responseListener.onSkuDetailsResponse(BillingResult.of(OK, ""), found);
    }

    private static boolean remove(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchases.remove(purchase);
            }
        }
        return false;
    }

    /**
     * Signs with HMAC-SHA256 under SIGNING_KEY, a key shared with the server. Google Play instead
     * signs purchase data with its RSA private key, checked against the app's public key.
     */
    private static Purchase signed(JSONObject purchase) throws JSONException {
        final String data = purchase.toString();
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return new Purchase(data, Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null || !pendingPurchases) {
                throw new IllegalArgumentException("A purchases listener and pending purchases support are required.");
            }
            return new BillingClient(context, listener);
        }
    }
}
