// Stand-in for the Huawei HMS result of a call.
package com.huawei.hms.support.api.client;

public class Result {
    private final Status status;

    public Result() {
        this(null);
    }

    protected Result(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
