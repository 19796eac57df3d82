/*
 * Resolves Android resource IDs by name at runtime and maps an ID back to its entry name. Every
 * lookup by name searches the application's own package name. A lookup yields ID_NULL (0) when no
 * resource matches, which is what Resources.getIdentifier reports for a missing name.
 */
package games.my.mrgs.notifications.internal.utils;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

public final class ResourcesUtils {

    private ResourcesUtils() {
    }

    private static final String TYPE_STRING = "string";
    private static final String TYPE_DRAWABLE = "drawable";
    private static final String TYPE_MIPMAP = "mipmap";
    private static final String TYPE_LAYOUT = "layout";
    private static final String TYPE_VIEW_ID = "id";

    /**
     * Matches the 0 that getIdentifier returns for an unknown name; callers compare lookup results
     * against it.
     */
    public static final int ID_NULL = 0;

    public static int getStringId(@NonNull Context appContext, @NonNull String resName) {
        return appContext.getResources().getIdentifier(resName, TYPE_STRING, appContext.getPackageName());
    }

    public static int getDrawableId(@NonNull Context appContext, @NonNull String resName) {
        return appContext.getResources().getIdentifier(resName, TYPE_DRAWABLE, appContext.getPackageName());
    }

    /**
     * Tries drawable first and falls back to mipmap. For example, a name that exists only under
     * mipmap gives 0 from the drawable lookup, so the mipmap ID is returned. If the name exists
     * under both types, the drawable wins.
     */
    public static int getDrawableOrMipmapId(@NonNull Context appContext, @NonNull String resName) {
        final Resources resources = appContext.getResources();
        final int id = resources.getIdentifier(resName, TYPE_DRAWABLE, appContext.getPackageName());
        if (id == ID_NULL) {
            return resources.getIdentifier(resName, TYPE_MIPMAP, appContext.getPackageName());
        }
        return id;
    }

    public static int getLayoutId(@NonNull Context appContext, @NonNull String resName) {
        return appContext.getResources().getIdentifier(resName, TYPE_LAYOUT, appContext.getPackageName());
    }

    public static int getMipmapId(@NonNull Context appContext, @NonNull String resName) {
        return appContext.getResources().getIdentifier(resName, TYPE_MIPMAP, appContext.getPackageName());
    }

    public static int getViewId(@NonNull Context appContext, @NonNull String resName) {
        return appContext.getResources().getIdentifier(resName, TYPE_VIEW_ID, appContext.getPackageName());
    }

    /**
     * Returns null instead of throwing when resId is not a known resource, such as the ID_NULL
     * from a failed lookup.
     */
    public static String getResourceEntryName(@NonNull Context appContext, int resId) {
        final Resources resources = appContext.getResources();
        try {
            return resources.getResourceEntryName(resId);
        } catch (Resources.NotFoundException ignored) {
            return null;
        }
    }
}
