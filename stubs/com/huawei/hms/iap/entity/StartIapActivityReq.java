// Stand-in for Huawei IAP: the request for one of the store's screens (2: subscriptions).
package com.huawei.hms.iap.entity;

public final class StartIapActivityReq {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
