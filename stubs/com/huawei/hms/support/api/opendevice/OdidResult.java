// Stand-in for the Huawei HMS ODID result.
package com.huawei.hms.support.api.opendevice;

public final class OdidResult {
    private final String id;

    public OdidResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
