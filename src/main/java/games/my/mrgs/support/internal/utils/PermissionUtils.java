/*
 * Checks whether the app holds a permission and treats permissions that do not exist on the
 * running SDK as granted. A table maps five permissions to the SDK level that introduced them, and
 * checkSelfPermission consults it first. It then picks ContextCompat or
 * checkCallingOrSelfPermission depending on the app's target SDK. The target SDK is read once and
 * cached in a static field.
 */
package games.my.mrgs.support.internal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import android.util.ArrayMap;

import games.my.mrgs.MRGSLog;

public class PermissionUtils {

    // Minimum SDK level at which each permission exists
    private final static ArrayMap<String, Integer> MinSdkPermission = new ArrayMap<>(5);
    /**
     * Zero means not read yet, so the first call with a context fetches the target SDK from the
     * application info and caches it.
     */
    private static int targetSdkVersion;

    static {
        MinSdkPermission.put(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Build.VERSION_CODES.JELLY_BEAN
        );
        MinSdkPermission.put(
                Manifest.permission.READ_CALL_LOG,
                Build.VERSION_CODES.JELLY_BEAN
        );
        MinSdkPermission.put(
                Manifest.permission.WRITE_CALL_LOG,
                Build.VERSION_CODES.JELLY_BEAN
        );
        MinSdkPermission.put(
                Manifest.permission.USE_SIP,
                Build.VERSION_CODES.GINGERBREAD
        );
        MinSdkPermission.put(
                Manifest.permission.BODY_SENSORS,
                Build.VERSION_CODES.KITKAT_WATCH
        );
    }

    public static boolean checkSelfPermission(Context context, String permission) {
        // A null context or permission is reported as not granted.
        if (context == null || permission == null) return false;

        // A listed permission newer than the device SDK counts as granted; for example,
        // BODY_SENSORS on a device below KitKat Watch.
        if (!permissionExists(permission)) return true;

        try {
            if (targetSdkVersion == 0) {
                targetSdkVersion = context
                        .getApplicationContext()
                        .getApplicationInfo()
                        .targetSdkVersion;
            }

            // Apps targeting above API 22 use ContextCompat; lower targets use
            // checkCallingOrSelfPermission.
            if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                return context.checkCallingOrSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Throwable th) {
            MRGSLog.error(
                    "Exception: checkSelfPermission() called with: context = ["
                    + context
                    + "], permission = ["
                    + permission
                    + "]", th
            );
        }
        // Any exception is logged and the permission is reported as not granted.
        return false;
    }

    private static boolean permissionExists(String permission) {
        final Integer minVersion = MinSdkPermission.get(permission);
        // Unlisted permissions always exist; a listed one exists when the device SDK is at least
        // its mapped level.
        return minVersion == null || minVersion <= Build.VERSION.SDK_INT;
    }
}
