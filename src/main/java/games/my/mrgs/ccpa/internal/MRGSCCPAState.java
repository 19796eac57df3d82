/*
 * Persists three CCPA values in a SharedPreferences file named mrgsccpa: the under-CCPA flag, the
 * user preference, and whether external SDKs have been disabled. Each accessor fetches the
 * preferences through MRGSSharedPreferences on every call instead of keeping them. Writes use
 * apply, which queues the disk write instead of committing it before returning. Missing keys read
 * as false, SHARE and false.
 */
package games.my.mrgs.ccpa.internal;

import static games.my.mrgs.ccpa.MRGSCCPA.USER_PREFERENCE_SHARE;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.ccpa.MRGSCCPA.CCPAPreference;
import games.my.mrgs.utils.MRGSSharedPreferences;

final class MRGSCCPAState {
    private static final String PREF_NAME = "mrgsccpa";

    private static final String UNDER_CCPA_KEY = "is_under_ccpa";
    private static final boolean UNDER_CCPA_DEFAULT = false;

    private static final String CCPA_USER_PREFERENCE_KEY = "ccpa_user_preference";
    private static final int CCPA_USER_PREFERENCE_DEFAULT = USER_PREFERENCE_SHARE;

    private static final String HAS_DISABLE_EXTERNAL_SDK_KEY = "has_disabled_external_sdks";
    private static final boolean HAS_DISABLE_EXTERNAL_SDK_DEFAULT = false;
    @NonNull
    private final Context context;

    MRGSCCPAState(@NonNull Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance(context, PREF_NAME);
    }

    void clear() {
        getPrefs().edit().clear().apply();
    }

    int getCCPAPreference() {
        return getPrefs().getInt(CCPA_USER_PREFERENCE_KEY, CCPA_USER_PREFERENCE_DEFAULT);
    }

    boolean hasDisabledExternalSDKs() {
        return getPrefs().getBoolean(HAS_DISABLE_EXTERNAL_SDK_KEY, HAS_DISABLE_EXTERNAL_SDK_DEFAULT);
    }

    boolean isUnderCCPA() {
        return getPrefs().getBoolean(UNDER_CCPA_KEY, UNDER_CCPA_DEFAULT);
    }

    void setCCPAPreference(@CCPAPreference int preference) {
        getPrefs().edit().putInt(CCPA_USER_PREFERENCE_KEY, correctPreference(preference)).apply();
    }

    void setDisabledExternalSDKs(boolean hasDisabledExternalSDKs) {
        getPrefs().edit().putBoolean(HAS_DISABLE_EXTERNAL_SDK_KEY, hasDisabledExternalSDKs).apply();
    }

    void setUnderCCPA(boolean underCCPA) {
        getPrefs().edit().putBoolean(UNDER_CCPA_KEY, underCCPA).apply();
    }

    /**
     * Only 0 and 1 are stored; any other value, such as 5 or -1, is saved as the SHARE default.
     * This check is needed because the IntDef annotation is enforced only by tooling, not at run
     * time.
     */
    private int correctPreference(@CCPAPreference int preference) {
        if (preference < 0 || preference > 1) {
            return CCPA_USER_PREFERENCE_DEFAULT;
        }
        return preference;
    }
}
