// Stand-in for the Huawei HMS OpenDevice entry point.
package com.huawei.hms.opendevice;

import android.content.Context;

public final class OpenDevice {

    private OpenDevice() {
    }

    public static OpenDeviceClient getOpenDeviceClient(Context context) {
        return new OpenDeviceClient(context);
    }
}
