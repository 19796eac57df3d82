// Stand-in for Samsung IAP: a consumed purchase.
package com.samsung.android.sdk.iap.lib.vo;

public final class ConsumeVo {
}
