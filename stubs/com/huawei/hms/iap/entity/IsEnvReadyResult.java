// Stand-in for Huawei IAP: whether the store can be used.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public final class IsEnvReadyResult extends Result {
    private final int returnCode;
    private final String carrierId;

    public IsEnvReadyResult(Status status, String carrierId) {
        super(status);
        this.returnCode = status.getStatusCode();
        this.carrierId = carrierId;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getCarrierId() {
        return carrierId;
    }
}
