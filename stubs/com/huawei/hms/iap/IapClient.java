// Stand-in for Huawei IAP: the client and the store behind it.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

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
 * One store per process. What it sells (by price type: 0 consumable, 1 non-consumable, 2
 * subscription) is put in by its caller with addProduct. A purchase request resolves to the
 * store's cashier screen (CASHIER_ACTION), whose answer is checkout(): cancelled by the user,
 * unless the caller's own payNextPurchase came first. Purchases stay owned until consumed
 * (consumables only); their JSON is signed with SIGNING_KEY, which the game's server knows. Every
 * call answers with a completed task.
 */
public final class IapClient {
    public static final String SIGNING_KEY = "stand-in huawei signing key";
    private static final String CASHIER_ACTION = "stand-in.huawei.iap.CASHIER";
    public static final String STORE_SCREEN_ACTION = "stand-in.huawei.iap.STORE_SCREEN";

    private static final int OK = 0;
    private static final int CANCELED = 60000;
    private static final int PRODUCT_NOT_FOUND = 60001;
    private static final int PRODUCT_OWNED = 60051;
    private static final int PRODUCT_NOT_OWNED = 60052;

    private static final Map<String, ProductInfo> products = new LinkedHashMap<>();
    /** Owned purchases: signed purchase JSON to its signature. */
    private static final Map<String, String> owned = new LinkedHashMap<>();
    private static boolean payNext;
    private static int orders;

    IapClient() {
    }

    /** Puts a product on sale. */
    public static synchronized void addProduct(int priceType, String productId, long microsPrice, String currency) {
        products.put(productId, new ProductInfo(productId, priceType, microsPrice, currency));
    }

    /** The next purchase at the cashier is paid. */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /**
     * What the cashier screen, opened with a purchase's resolution intent, hands back: a signed
     * purchase if it is paid, else the user's cancel.
     */
    public static synchronized Intent checkout(Intent cashier) {
        if (!payNext) {
            return new Intent().putExtra("returnCode", CANCELED).putExtra("errMsg", "The user closed the cashier.");
        }
        payNext = false;
        final String productId = cashier.getStringExtra("productId");
        try {
            final String data = new JSONObject()
                    .put("orderId", String.format("HW%08d", ++orders))
                    .put("productId", productId)
                    .put("kind", products.get(productId).getPriceType())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .putOpt("developerPayload", cashier.getStringExtra("developerPayload"))
                    .toString();
            final String signature = sign(data);
            owned.put(data, signature);
            return new Intent().putExtra("returnCode", OK).putExtra("inAppPurchaseData", data).putExtra("inAppDataSignature", signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void enablePendingPurchase() {
        // Payments here are paid or cancelled at once: none stays pending.
    }

    public Task<IsEnvReadyResult> isEnvReady(boolean showLogin) {
        return new Task<>(new IsEnvReadyResult(new Status(OK, "success", null), null), null);
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        final List<ProductInfo> found = new ArrayList<>();
        synchronized (IapClient.class) {
            for (String productId : req.getProductIds()) {
                final ProductInfo product = products.get(productId);
                if (product != null && product.getPriceType() == req.getPriceType()) {
                    found.add(product);
                }
            }
        }
        return new Task<>(new ProductInfoResult(found), null);
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        synchronized (IapClient.class) {
            final ProductInfo product = products.get(req.getProductId());
            if (product == null || product.getPriceType() != req.getPriceType()) {
                return failure(PRODUCT_NOT_FOUND, "Product is not on sale: " + req.getProductId());
            }
            if (findOwned(req.getProductId(), null) != null) {
                return failure(PRODUCT_OWNED, "Product is already owned: " + req.getProductId());
            }
        }
        final Intent cashier = new Intent(CASHIER_ACTION)
                .putExtra("productId", req.getProductId())
                .putExtra("developerPayload", req.getDeveloperPayload());
        return new Task<>(new PurchaseIntentResult(new Status(OK, "success", cashier)), null);
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        final List<String> data = new ArrayList<>();
        final List<String> signatures = new ArrayList<>();
        synchronized (IapClient.class) {
            for (Map.Entry<String, String> purchase : owned.entrySet()) {
                if (json(purchase.getKey()).optInt("kind") == req.getPriceType()) {
                    data.add(purchase.getKey());
                    signatures.add(purchase.getValue());
                }
            }
        }
        return new Task<>(new OwnedPurchasesResult(data, signatures), null);
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        synchronized (IapClient.class) {
            final String purchase = findOwned(null, req.getPurchaseToken());
            if (purchase == null || json(purchase).optInt("kind") != 0) {
                return failure(PRODUCT_NOT_OWNED, "No consumable purchase with this token");
            }
            owned.remove(purchase);
        }
        return new Task<>(new ConsumeOwnedPurchaseResult(new Status(OK, "success", null)), null);
    }

    public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
        return new Task<>(new StartIapActivityResult(new Intent(STORE_SCREEN_ACTION).putExtra("type", req.getType())), null);
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        final PurchaseResultInfo info = new PurchaseResultInfo();
        info.setInAppPurchaseData(data.getStringExtra("inAppPurchaseData"));
        info.setInAppDataSignature(data.getStringExtra("inAppDataSignature"));
        info.setErrMsg(data.getStringExtra("errMsg"));
        return info;
    }

    /** The owned purchase of the product (if given) and token (if given), or null. */
    private static String findOwned(String productId, String purchaseToken) {
        for (String purchase : owned.keySet()) {
            final JSONObject data = json(purchase);
            if ((productId == null || productId.equals(data.optString("productId")))
                    && (purchaseToken == null || purchaseToken.equals(data.optString("purchaseToken")))) {
                return purchase;
            }
        }
        return null;
    }

    private static <T> Task<T> failure(int code, String message) {
        return new Task<>(null, new IapApiException(new Status(code, message, null)));
    }

    private static JSONObject json(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
