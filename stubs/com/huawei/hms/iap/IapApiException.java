// Stand-in for Huawei IAP's failure of a call.
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

public final class IapApiException extends Exception {
    private final Status status;

    public IapApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
