// Stand-in for Huawei IAP: the answer to a purchase request: its status resolves to the cashier.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public final class PurchaseIntentResult extends Result {

    public PurchaseIntentResult(Status status) {
        super(status);
    }
}
