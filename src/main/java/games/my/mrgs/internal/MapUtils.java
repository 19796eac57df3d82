/*
 * Static map helpers: get reads a key from an MRGSMap with a fallback, and putOpt skips null
 * values.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

import java.util.Map;

public final class MapUtils {

    private MapUtils() {
    }

    /**
     * Returns def when the value is null or valueForKey throws. Because the cast is unchecked, a
     * wrong type fails at the caller.
     */
    public static <T> T get(@NonNull MRGSMap map, @NonNull String key, T def) {
        try {
            Object obj = map.valueForKey(key);
            if (obj != null)
                return (T) obj;
        } catch (Throwable th) {
            /* do nothing */
        }
        return def;
    }

    public static <T> T putOpt(@NonNull Map<String, T> dest, @NonNull String key, T value) {
        if (value != null) {
            return dest.put(key, value);
        }
        return null;
    }
}
