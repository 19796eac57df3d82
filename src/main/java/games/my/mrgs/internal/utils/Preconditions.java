package games.my.mrgs.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Argument checks that fail with the caller's message.
 */
public final class Preconditions {
    private Preconditions() {}

    /**
     * @throws NullPointerException with the message when the value is null
     */
    @NonNull
    public static <T> T checkNotNull(@Nullable T value, @NonNull String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    /**
     * @throws IllegalArgumentException with the message when the value is null or ""
     */
    @NonNull
    public static String checkStringNotEmpty(@Nullable String value, @NonNull String message) {
        if (MRGSStringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
