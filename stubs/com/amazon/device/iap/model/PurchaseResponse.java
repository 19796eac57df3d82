// Stand-in for the Amazon Appstore IAP SDK: the answer to a purchase.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    private final Receipt receipt;

    public PurchaseResponse(Receipt receipt) {
        this.receipt = receipt;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
