/*
 * Resolves resource ids from names at run time. The three public lookups differ only in the
 * resource type they pass to getIdentifier, and each searches the calling app's own package.
 */
package games.my.mrgs.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Looks up the app's resources by name. Each lookup gives 0 when no resource has that name.
 */
public final class MRGSResources {
    private MRGSResources() {}

    public static int getViewIdByName(@NonNull Context context, @Nullable String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableIdByName(@NonNull Context context, @Nullable String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getLayoutByName(@NonNull Context context, @Nullable String name) {
        return getIdentifier(context, name, "layout");
    }

    private static int getIdentifier(@NonNull Context context, @Nullable String name, @NonNull String type) {
        // A null or empty name returns 0 without a lookup, the same value getIdentifier gives for
        // an unknown name, so callers test a single value.
        if (MRGSStringUtils.isEmpty(name)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
