// Stand-in for Google Play services' AppSet id client.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Hands out one random app set id per app install, kept in the app's SharedPreferences, as an
 * already completed task.
 */
public final class AppSetIdClient {
    private static final String PREFERENCES = "stand_in_google_app_set_id";
    private static final String KEY_ID = "id";

    private final Context context;

    AppSetIdClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        synchronized (AppSetIdClient.class) {
            final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String id = preferences.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_ID, id).apply();
            }
            return new Task<>(new AppSetIdInfo(id), null);
        }
    }
}
