// Stand-in for Huawei IAP's helper that reads the cashier's answer.
package com.huawei.hms.iap.util;

import android.content.Intent;

public final class IapClientHelper {

    private IapClientHelper() {
    }

    /** The cashier's return code (0 paid, 60000 cancelled), or -1 without an answer. */
    public static int parseRespCodeFromIntent(Intent data) {
        return data != null ? data.getIntExtra("returnCode", -1) : -1;
    }
}
