/*
 * Public entry point for CCPA settings: a process-wide singleton, created lazily from an Activity
 * and backed by MRGSCCPAImpl. It reports whether the user is under CCPA and holds their sharing
 * preference, limited to the two constants declared here. The Activity overload must run first,
 * because the no-argument getInstance only reads the field and never creates the instance.
 */
package games.my.mrgs.ccpa;

import android.app.Activity;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** @noinspection unused*/
public abstract class MRGSCCPA {
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile MRGSCCPA instance;

    public static final int USER_PREFERENCE_SHARE = 0;
    public static final int USER_PREFERENCE_NOT_SHARING = 1;

    @NonNull
    public static MRGSCCPA getInstance(@NonNull Activity activity) {
        // Copying the field into a local avoids a second volatile read on the fast path. The check
        // repeats inside the lock so that two racing threads create only one instance.
        MRGSCCPA result = instance;
        if (result == null) {
            synchronized (MRGSCCPA.class) {
                result = instance;
                if (result == null) {
                    // Once an instance exists, the Activity passed on any later call is ignored.
                    instance = result = new MRGSCCPAImpl(activity);
                }
            }
        }
        return result;
    }

    @NonNull
    public static MRGSCCPA getInstance() {
        return instance;
    }

    public abstract void setCCPAUserPreference(@CCPAPreference int preference);

    public abstract boolean isUnderCCPA();

    @CCPAPreference
    public abstract int getCCPAUserPreference();

    @IntDef({USER_PREFERENCE_SHARE, USER_PREFERENCE_NOT_SHARING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CCPAPreference {
    }
}
