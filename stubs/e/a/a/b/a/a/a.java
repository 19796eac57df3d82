// Stand-in for the Google Play services advertising-id client, under the shrunk name the SDK calls.
package e.a.a.b.a.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Hands out one random advertising id per app install, kept in the app's SharedPreferences.
 * Ad tracking is never limited.
 */
public final class a {
    private static final String PREFERENCES = "stand_in_google_advertising_id";
    private static final String KEY_ID = "id";

    private a() {
    }

    /**
     * The advertising id info of this device.
     */
    public static synchronized a_2 b(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ID, id).apply();
        }
        return new a_2(id, false);
    }

    public static final class a_2 {
        private final String id;
        private final boolean limitAdTracking;

        a_2(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        /**
         * The advertising id.
         */
        public String a() {
            return id;
        }

        /**
         * Whether the user limits ad tracking.
         */
        public boolean b() {
            return limitAdTracking;
        }
    }
}
