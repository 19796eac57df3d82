// Stand-in for Huawei IAP: the store's screen, ready to be shown.
package com.huawei.hms.iap.entity;

import android.app.Activity;
import android.content.Intent;

public final class StartIapActivityResult {
    private final Intent intent;

    public StartIapActivityResult(Intent intent) {
        this.intent = intent;
    }

    public void startActivity(Activity activity) {
        activity.startActivity(intent);
    }
}
