package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;

public final class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {

    /**
     * Defaults to 1. Only the Purchase-based factory overwrites it, so the PurchaseResponse path
     * always reports 1.
     */
    private int quantity = 1;
    private String transactionId;
    private String rawStoreResult;
    private String signature;
    /**
     * These flags are false by default and change only through the setters.
     */
    private boolean isFirstForDevice;
    private boolean isFirstForUser;
    private boolean isFirstForApplication;

    @NonNull
    public static BankTransaction fromPurchase(@NonNull Purchase purchase) {
        BankTransaction transaction = new BankTransaction();
        transaction.transactionId = getTransactionId(purchase);
        transaction.rawStoreResult = purchase.getOriginalJson();
        transaction.signature = purchase.getSignature();
        transaction.quantity = purchase.getQuantity();
        return transaction;
    }

    /**
     * Order of choice: test SKUs get a fresh id, an empty order id falls back to an md5 of sku plus
     * purchase time and purchase token, and otherwise the order id is used as is. Only the first
     * sku is read, so an empty list throws.
     */
    @NonNull
    public static String getTransactionId(Purchase purchase) {
        String sku = purchase.getSkus().get(0);
        // Test products get a generated id
        if ("android.test.purchased".equals(sku) || "android.test.reward".equals(sku)) {
            // This is a new value on every call, so calling twice for the same test purchase gives
            // two different ids.
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        } else if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
            return MRGS.md5(sku + purchase.getPurchaseTime() + purchase.getPurchaseToken());
        } else {
            return purchase.getOrderId();
        }
    }

    @NonNull
    public static BankTransaction fromPurchase(@NonNull PurchaseResponse purchase) {
        BankTransaction transaction = new BankTransaction();
        transaction.transactionId = purchase.getReceipt().getReceiptId();
        transaction.rawStoreResult = purchase.getReceipt().toJSON().toString();
        return transaction;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }

    @Override
    public String getRawPurchaseResult() {
        return rawStoreResult;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public boolean isFirstForApplication() {
        return isFirstForApplication;
    }

    @Override
    public boolean isFirstForDevice() {
        return isFirstForDevice;
    }

    @Override
    public boolean isFirstForUser() {
        return isFirstForUser;
    }

    public void setFirstForApplication(boolean firstForApplication) {
        isFirstForApplication = firstForApplication;
    }

    public void setFirstForDevice(boolean firstForDevice) {
        isFirstForDevice = firstForDevice;
    }

    public void setFirstForUser(boolean firstForUser) {
        isFirstForUser = firstForUser;
    }

    public void setRawPurchaseResult(String rawStoreResult) {
        this.rawStoreResult = rawStoreResult;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
