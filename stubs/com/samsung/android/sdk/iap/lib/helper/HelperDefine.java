// Stand-in for Samsung IAP: the helper's constants.
package com.samsung.android.sdk.iap.lib.helper;

public final class HelperDefine {
    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_COMMON = -1002;
    public static final int IAP_ERROR_ALREADY_PURCHASED = -1003;
    public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;

    public static final String PRODUCT_TYPE_ALL = "all";

    /**
     * Production and test answer alike here (unpaid unless paid by the caller); test failure fails
     * every request.
     */
    public enum OperationMode {
        OPERATION_MODE_PRODUCTION, OPERATION_MODE_TEST, OPERATION_MODE_TEST_FAILURE
    }

    private HelperDefine() {
    }
}
