// Stand-in for the Huawei HMS OpenDevice client.
package com.huawei.hms.opendevice;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

import java.util.UUID;

/**
 * Hands out one random ODID per app install, kept in the app's SharedPreferences, as an already
 * completed task.
 */
public final class OpenDeviceClient {
    private static final String PREFERENCES = "stand_in_huawei_odid";
    private static final String KEY_ID = "id";

    private final Context context;

    OpenDeviceClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<OdidResult> getOdid() {
        synchronized (OpenDeviceClient.class) {
            final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String id = preferences.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_ID, id).apply();
            }
            return new Task<>(new OdidResult(id), null);
        }
    }
}
