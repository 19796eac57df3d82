package games.my.mrgs.billing;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;

import java.util.List;

/**
 * Restores the owned purchases that a restore collected: each goes through the purchase path, and
 * the restore completes at once when there is none. A failed collection ends the restore.
 */
final class OwnedPurchasesListener implements HuaweiBilling.OwnedPurchasesCollector.MRGSSkuDetailsListener {
    private final HuaweiBilling billing;

    OwnedPurchasesListener(HuaweiBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onSkuDetailsResponse(List<PurchaseResultInfo> data) {
        if (data.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            billing.restoreTransactionRunning = false;
            billing.callTransactionRestoreComplete();
            return;
        }
        billing.purchasesToBeRestored.addAll(data);
        for (PurchaseResultInfo purchase : data) {
            billing.proceedPurchase(purchase);
        }
    }

    @Override
    public void onSkuDetailsError(MRGSError error) {
        billing.restoreTransactionRunning = false;
        MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
    }
}
