/*
 * Maps the product-type strings "cons", "noncons" and "subs" to 0, 1 and 2; any other string is
 * logged and returns -1.
 */
package games.my.mrgs.billing.internal.huawei;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

public class HuaweiHelper {
    private static final String TAG = "HuaweiHelper";

    public static int productTypeFrom(@NonNull String type) {
        switch (type) {
            case "cons":
                return 0;
            case "noncons":
                return 1;
            case "subs":
                return 2;
            default:
                MRGSLog.vp(TAG + " unknown product type: " + type);
                return -1;
        }
    }
}
