/*
 * Tells whether the app may post notifications. Before Android 13 (TIRAMISU) there is no runtime
 * POST_NOTIFICATIONS permission, so the check short-circuits to true. From Android 13 on, the
 * granted state of that permission decides.
 */
package games.my.mrgs.notifications.internal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public final class Utils {

    private Utils() {
    }

    public static boolean isPostNotificationsGranted(@NonNull Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
