// Stand-in for Huawei IAP: the answer to a consumed purchase.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public final class ConsumeOwnedPurchaseResult extends Result {

    public ConsumeOwnedPurchaseResult(Status status) {
        super(status);
    }
}
