// Stand-in for Samsung IAP: the helper and the store behind it.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One store per process. What it sells is put in by its caller with addProduct. A payment ends as
 * cancelled by the user, unless the caller's own payNextPurchase came first. Purchases stay owned
 * until consumed (consumables only). Every request answers on the main thread; in the test
 * failure mode every request fails. verifyPurchase is what the store's verification tells a game
 * server that knows SERVICE_KEY.
 */
public final class IapHelper {
    public static final String SERVICE_KEY = "stand-in samsung service key";

    private static final Map<String, JSONObject> products = new LinkedHashMap<>();
    private static final Set<String> consumables = new HashSet<>();
    private static final List<JSONObject> purchases = new ArrayList<>();
    private static final Set<String> consumed = new HashSet<>();
    private static HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
    private static boolean payNext;

    private IapHelper() {
    }

    /** Puts a product on sale, priced in the currency. */
    public static synchronized void addProduct(String itemId, boolean consumable, double price, String currency) throws JSONException {
        products.put(itemId, new JSONObject()
                .put("mItemId", itemId)
                .put("mItemName", itemId)
                .put("mItemDesc", "The " + itemId + " of the game")
                .put("mItemPrice", price)
                .put("mItemPriceString", String.format(Locale.US, "%s %.2f", currency, price))
                .put("mCurrencyCode", currency)
                .put("mType", "item"));
        if (consumable) {
            consumables.add(itemId);
        }
    }

    /** The next payment is paid. */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /** The purchase, if the key is the app's; else null. */
    public static synchronized PurchaseVo verifyPurchase(String serviceKey, String purchaseId) {
        if (SERVICE_KEY.equals(serviceKey)) {
            for (JSONObject purchase : purchases) {
                if (purchase.optString("mPurchaseId").equals(purchaseId)) {
                    return new PurchaseVo(purchase.toString());
                }
            }
        }
        return null;
    }

    public static IapHelper getInstance(Context context) {
        return new IapHelper();
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        synchronized (IapHelper.class) {
            operationMode = mode;
        }
    }

    public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
        final ArrayList<ProductVo> found = new ArrayList<>();
        final ErrorVo error = answer(() -> {
            for (String itemId : productIds.split(",")) {
                if (products.containsKey(itemId.trim())) {
                    found.add(new ProductVo(products.get(itemId.trim()).toString()));
                }
            }
            return null;
        });
        post(() -> listener.onGetProducts(error, found));
    }

    public boolean startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        final PurchaseVo[] purchase = new PurchaseVo[1];
        final ErrorVo error = answer(() -> {
            if (!products.containsKey(itemId)) {
                return new ErrorVo(HelperDefine.IAP_ERROR_PRODUCT_DOES_NOT_EXIST, "Product is not on sale: " + itemId);
            }
            if (!consumables.contains(itemId) && owned(itemId) != null) {
                return new ErrorVo(HelperDefine.IAP_ERROR_ALREADY_PURCHASED, "Product is already owned: " + itemId);
            }
            if (!payNext) {
                return new ErrorVo(HelperDefine.IAP_PAYMENT_IS_CANCELED, "The user closed the payment screen.");
            }
            payNext = false;
            final String purchaseId = UUID.randomUUID().toString().replace("-", "");
            final JSONObject paid = new JSONObject(products.get(itemId).toString())
                    .put("mPaymentId", String.format(Locale.US, "SP%08d", purchases.size() + 1))
                    .put("mPurchaseId", purchaseId)
                    .put("mPurchaseDate", System.currentTimeMillis())
                    .put("mPassThroughParam", passThroughParam)
                    .put("mVerifyUrl", "https://iap.samsung.example/verify?purchaseID=" + purchaseId);
            purchases.add(paid);
            purchase[0] = new PurchaseVo(paid.toString());
            return null;
        });
        post(() -> listener.onPayment(error, purchase[0]));
        return true;
    }

    public boolean getOwnedList(String productType, OnGetOwnedListListener listener) {
        final ArrayList<OwnedProductVo> found = new ArrayList<>();
        final ErrorVo error = answer(() -> {
            for (JSONObject purchase : purchases) {
                if (!consumed.contains(purchase.optString("mPurchaseId"))) {
                    found.add(new OwnedProductVo(purchase.toString()));
                }
            }
            return null;
        });
        post(() -> listener.onGetOwnedProducts(error, found));
        return true;
    }

    public boolean consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        final ArrayList<ConsumeVo> done = new ArrayList<>();
        final ErrorVo error = answer(() -> {
            for (String purchaseId : purchaseIds.split(",")) {
                final JSONObject purchase = ownedPurchase(purchaseId.trim());
                if (purchase == null || !consumables.contains(purchase.optString("mItemId"))) {
                    return new ErrorVo(HelperDefine.IAP_ERROR_COMMON, "No consumable purchase: " + purchaseId);
                }
                consumed.add(purchaseId.trim());
                done.add(new ConsumeVo());
            }
            return null;
        });
        post(() -> listener.onConsumePurchasedItems(error, done));
        return true;
    }

    private interface Request {
        /** The error of the request, or null when it succeeded. */
        ErrorVo run() throws JSONException;
    }

    private static ErrorVo answer(Request request) {
        synchronized (IapHelper.class) {
            if (operationMode == HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE) {
                return new ErrorVo(HelperDefine.IAP_ERROR_COMMON, "Every request fails in the test failure mode.");
            }
            try {
                final ErrorVo error = request.run();
                return error != null ? error : new ErrorVo(HelperDefine.IAP_ERROR_NONE, "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static JSONObject owned(String itemId) {
        for (JSONObject purchase : purchases) {
            if (purchase.optString("mItemId").equals(itemId) && !consumed.contains(purchase.optString("mPurchaseId"))) {
                return purchase;
            }
        }
        return null;
    }

    private static JSONObject ownedPurchase(String purchaseId) {
        for (JSONObject purchase : purchases) {
            if (purchase.optString("mPurchaseId").equals(purchaseId) && !consumed.contains(purchaseId)) {
                return purchase;
            }
        }
        return null;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
