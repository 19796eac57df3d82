/*
 * Reports whether an activity is finishing, or, from API 17 where isDestroyed exists, already
 * destroyed.
 */
package games.my.mrgs.support.internal.utils;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;

public class ActivityUtils {

    public static boolean isDestroyedOrFinished(@NonNull Activity activity) {
        if (activity.isFinishing()) {
            return true;
        }

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

}
