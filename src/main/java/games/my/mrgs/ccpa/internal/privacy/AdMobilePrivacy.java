/*
 * Writes the OPT_IN or OPT_OUT string under the IABUSPrivacy_String key and logs the result
 * through BasePrivacy. Activity.getPreferences uses a private file tied to this activity's class,
 * not the app's default shared preferences. The presence check looks for the AdRequest class.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

class AdMobilePrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.google.android.gms.ads.AdRequest";

    AdMobilePrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            activity.getPreferences(Context.MODE_PRIVATE).edit().putString("IABUSPrivacy_String", OPT_IN)
                                                                .apply();
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            activity.getPreferences(Context.MODE_PRIVATE).edit().putString("IABUSPrivacy_String", OPT_OUT)
                                                                .apply();
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    @Override
    @NonNull
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
