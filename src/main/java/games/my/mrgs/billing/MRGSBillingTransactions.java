package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.TransactionRecord;
import games.my.mrgs.billing.internal.TransactionStorage;

/**
 * The transactions the server has validated, per user, so that a store doesn't send one for
 * validation again. Kept across runs by TransactionStorage, for its six days.
 */
final class MRGSBillingTransactions {
    private final TransactionStorage storage = new TransactionStorage();

    boolean isTransactionSent(String transactionId, String userId) {
        return storage.isExist(transactionId, userId);
    }

    void saveTransaction(String transactionId, String userId) {
        storage.write(new TransactionRecord(transactionId, userId));
    }
}
