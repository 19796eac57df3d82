/*
 * Holds a store purchase result. Its toString renders only the product id and the transaction id,
 * and this is the text SharedMessageDispatcher logs.
 */
package ru.pelraro.games.BattleCore.messages;

import games.my.mrgs.billing.MRGSBillingEntities;

/**
 * Tells that a purchase went through, with the store's result.
 */
public class PurchaseCompleteMessage {
    private final MRGSBillingEntities.MRGSBankPurchaseResult result;

    public PurchaseCompleteMessage(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "PurchaseCompleteMessage(productId=" + result.getProductId() + ", transactionId=" + result.getTransaction().getTransactionId() + ")";
    }
}
