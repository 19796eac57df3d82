/*
 * Saves the resolved identifier in the "open_udid_cache" preferences under the "openUdid" key.
 * When that key is absent, getOpenUDID falls back to the value under KEY_PRIMARY_GOOGLE_ACCOUNT
 * and copies it into "openUdid", so later reads find it directly.
 */
package games.my.mrgs.internal.identifier;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSSharedPreferences;

/*package*/ final class OpenUDIDStorage {

    private static final String KEY_PRIMARY_GOOGLE_ACCOUNT = "";
    private static final String KEY_OPEN_UDID = "openUdid";

    private static final String PREF_NAME = "open_udid_cache";

    @NonNull
    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance(PREF_NAME);
    }

    private String migrateOpenUDID(@NonNull SharedPreferences sharedPreferences) {
        String openUdid = sharedPreferences.getString(KEY_PRIMARY_GOOGLE_ACCOUNT, null);
        // Copying the value forward means the fallback key is read only until a value has been
        // migrated.
        if (openUdid != null) {
            setOpenUDID(openUdid);
        }
        return openUdid;
    }

    String getOpenUDID() {
        SharedPreferences sharedPreferences = getPrefs();
        String openUdid = sharedPreferences.getString(KEY_OPEN_UDID, null);
        if (openUdid == null) {
            openUdid = migrateOpenUDID(sharedPreferences);
        }
        return openUdid;
    }

    void setOpenUDID(String openUDID) {
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background, without reporting failures.
        getPrefs().edit().putString(KEY_OPEN_UDID, openUDID).apply();
    }
}
