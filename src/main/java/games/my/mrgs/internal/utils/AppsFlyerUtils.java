package games.my.mrgs.internal.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSReflection;

/**
 * Reads the AppsFlyer id straight from the AppsFlyer library when no module provides it.
 */
public final class AppsFlyerUtils {
    private static final String APPS_FLYER_LIB = "com.appsflyer.AppsFlyerLib";

    private AppsFlyerUtils() {
    }

    /**
     * @return the id, or null when the library is absent.
     */
    @Nullable
    public static String getAppsFlyerId(Context context) {
        if (context == null || !MRGSReflection.isClassExists(APPS_FLYER_LIB)) {
            return null;
        }
        final Object lib = MRGSReflection.invokeStaticMethodWithResult(APPS_FLYER_LIB, "getInstance");
        return lib == null ? null : (String) MRGSReflection.invokeDynamicMethod(lib, "getAppsFlyerUID", new Class[]{Context.class}, context);
    }
}
