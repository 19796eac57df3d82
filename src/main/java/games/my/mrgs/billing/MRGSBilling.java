/*
 * Defines the public billing entry point that games use to check availability, buy items, restore
 * purchases and request product info, with every operation left abstract for a platform-specific
 * backend. The process-wide instance is created lazily and is always a BillingWrapper, which
 * forwards calls to the backend chosen when the billing module initialises. The one concrete
 * operation, notifyMRGSAboutConsume, reports a consumed purchase to the MRGS server through the
 * transfer manager's sending buffer.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;

public abstract class MRGSBilling {
    public static final String BILLING_GOOGLE = "google";
    public static final String BILLING_AMAZON = "amazon";
    public static final String BILLING_FACEBOOK_CLOUD = "facebook-cloud";
    public static final String BILLING_SAMSUNG = "samsung";
    public static final String BILLING_HUAWEI = "huawei";
    public static final String BILLING_UNKNOWN = "unknown";

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed wrapper.
     */
    private static volatile MRGSBilling instance;

    @NonNull
    public static MRGSBilling getInstance()
    {
        // Double-checked locking: the volatile field is read once into a local, so the common
        // already-created path takes no lock.
        MRGSBilling localInstance = instance;

        if (localInstance == null) {
            synchronized (MRGSBilling.class) {
                // Re-read under the lock because another thread may have created the instance
                // between the first check and acquiring the monitor.
                localInstance = instance;
                if (localInstance == null) {
                    // The singleton is the forwarding wrapper, not a real backend; the module
                    // casts getInstance() back to BillingWrapper, so this type must stay
                    // BillingWrapper.
                    instance = localInstance = new BillingWrapper();
                }
            }
        }

        return localInstance;
    }

    public abstract void setDelegate(MRGSBillingDelegate delegate);
    public abstract boolean isBillingAvailable(Context context);
    public abstract void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback);
    public abstract void buyItem(String productId);
    public abstract void buyItem(String productId, String developerPayload);
    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request);
    public abstract void restoreTransaction();
    public abstract void autoRestoreTransactions(boolean status);
    public abstract void redeemPromoCode(String code);
    public abstract void openSubscriptionManager(@NonNull Activity activity);
    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request);
    public abstract MRGSBillingProduct getProductInfo(String productId);
    @NonNull
    public abstract List<MRGSBillingProduct> getLoadedProducts();
    public abstract String getBillingName();

    /**
     * Builds a "BankFinishReceipt" request and queues it; nothing is sent when either id is null
     * or empty, only an error is logged.
     */
    public final void notifyMRGSAboutConsume(@NonNull String itemId, @NonNull String transactionId)
    {
        MRGSLog.function(true);

        if (MRGSStringUtils.isEmpty(itemId)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: sku cannot be null or empty.");
            return;
        }

        if (MRGSStringUtils.isEmpty(transactionId)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: transactionId cannot be null or empty.");
            return;
        }

        // The request is a map with three sections: "GET" carries the action, "POST" carries the
        // purchase fields and "SENDING_PARAMS" carries transport flags.
        MRGSMap requestData = new MRGSMap();
        MRGSMap getParams = new MRGSMap();
        getParams.put("action", "BankFinishReceipt");
        requestData.put("GET", getParams);

        MRGSMap postParams = new MRGSMap();
        // The item id is sent under the key "transactionIdentifier" and the transaction id under
        // "transactionId".
        postParams.put("transactionIdentifier", itemId);
        postParams.put("transactionId", transactionId);
        postParams.put("platform", "Android");
        requestData.put("POST", postParams);

        MRGSMap sendingParams = new MRGSMap();
        // Flags the request for immediate, secure sending instead of waiting in the buffer.
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        requestData.put("SENDING_PARAMS", sendingParams);

        MRGSTransferManager.addToSendingBuffer(requestData);
    }

    /**
     * Receives the result of the asynchronous isBillingAvailable overload.
     */
    public interface MRGSBillingAvailableCallback {
        void onAvailable(boolean isBillingAvailable);
    }

}
