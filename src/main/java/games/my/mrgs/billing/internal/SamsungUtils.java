/*
 * Maps the operation mode from the billing params, one-to-one, to the matching Samsung IAP helper
 * operation mode.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;

import games.my.mrgs.billing.MRGSSamsungBillingParams;

public final class SamsungUtils {

    SamsungUtils() {
    }

    @NonNull
    public static HelperDefine.OperationMode toSamsungOperationMode(@NonNull MRGSSamsungBillingParams.OperationMode operationMode) {
        // Switching on a null mode throws NullPointerException. The default branch throws
        // IllegalArgumentException for any constant added to the enum without a mapping here.
        switch (operationMode) {
            case PRODUCTION:
                return HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
            case TEST:
                return HelperDefine.OperationMode.OPERATION_MODE_TEST;
            case TEST_FAILURE:
                return HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
            default:
                throw new IllegalArgumentException("Unknown operation mode: " + operationMode.name());
        }
    }
}
