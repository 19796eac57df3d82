// Stand-in for the Amazon Appstore IAP SDK: the purchasing service and the store behind it.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One store per process, with one signed-in store user. What it sells is put in by its caller
 * with addProduct. A purchase ends as failed (the user closed the purchase screen), unless the
 * caller's own payNextPurchase came first. Every request answers on the main thread, to the
 * registered listener. Purchase updates hold the consumables not fulfilled yet and every
 * entitlement and subscription. verifyReceipt is what the store's receipt verification service
 * tells a game server that knows SHARED_SECRET. Not a sandbox.
 */
public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = false;
    public static final String SHARED_SECRET = "stand-in amazon shared secret";

    private static final UserData USER = new UserData("amzn1.account.stand-in");
    private static final Map<String, Product> products = new LinkedHashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final Set<String> fulfilled = new HashSet<>();
    private static volatile PurchasingListener listener;
    private static boolean payNext;

    private PurchasingService() {
    }

    /** Puts a product on sale. */
    public static synchronized void addProduct(Product product) {
        products.put(product.getSku(), product);
    }

    /** The next purchase is paid. */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /** A paid purchase that the app didn't hear of (made in an earlier run), not fulfilled yet. */
    public static synchronized Receipt addReceipt(String sku) {
        final Receipt receipt = new Receipt(String.format("stand-in-receipt-%06d", receipts.size() + 1), sku);
        receipts.add(receipt);
        return receipt;
    }

    /** The receipt of the store user's purchase, if the secret is the app's; else null. */
    public static synchronized Receipt verifyReceipt(String sharedSecret, String userId, String receiptId) {
        if (!SHARED_SECRET.equals(sharedSecret) || !USER.getUserId().equals(userId)) {
            return null;
        }
        for (Receipt receipt : receipts) {
            if (receipt.getReceiptId().equals(receiptId)) {
                return receipt;
            }
        }
        return null;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        Receipt receipt = null;
        synchronized (PurchasingService.class) {
            final Product product = products.get(sku);
            if (product == null) {
                status = PurchaseResponse.RequestStatus.INVALID_SKU;
            } else if (product.getProductType() != ProductType.CONSUMABLE && ownedReceipt(sku) != null) {
                status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
            } else if (!payNext) {
                status = PurchaseResponse.RequestStatus.FAILED;
            } else {
                payNext = false;
                receipt = addReceipt(sku);
            }
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, status, receipt, USER);
        answer(() -> listener.onPurchaseResponse(response));
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final Map<String, Product> found = new LinkedHashMap<>();
        final Set<String> unavailable = new HashSet<>();
        synchronized (PurchasingService.class) {
            for (String sku : skus) {
                if (products.containsKey(sku)) {
                    found.put(sku, products.get(sku));
                } else {
                    unavailable.add(sku);
                }
            }
        }
        final ProductDataResponse response = new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable);
        answer(() -> listener.onProductDataResponse(response));
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final List<Receipt> owned = new ArrayList<>();
        synchronized (PurchasingService.class) {
            for (Receipt receipt : receipts) {
                if (!fulfilled.contains(receipt.getReceiptId())
                        || products.get(receipt.getSku()).getProductType() != ProductType.CONSUMABLE) {
                    owned.add(receipt);
                }
            }
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, owned, USER);
        answer(() -> listener.onPurchaseUpdatesResponse(response));
        return new RequestId();
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        fulfilled.add(receiptId);
    }

    private static Receipt ownedReceipt(String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku)) {
                return receipt;
            }
        }
        return null;
    }

    private static void answer(Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                call.run();
            }
        });
    }
}
