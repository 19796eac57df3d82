package games.my.mrgs.billing.internal.huawei;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

/**
 * Gets what the store's purchase screen answered: its return code and, when there is one, the
 * purchase.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, PurchaseResultInfo purchaseResultInfo);
}
