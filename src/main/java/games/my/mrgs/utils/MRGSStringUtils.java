package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MRGSStringUtils {
    private MRGSStringUtils() {}

    public static boolean isEmpty(@Nullable String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(@Nullable String value) {
        return !isEmpty(value);
    }

    @NonNull
    public static String join(@NonNull String separator, @NonNull String[] parts) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(parts[i]);
        }
        return builder.toString();
    }

    /**
     * Masks a secret for logs: at most its first quarter (up to 4 characters) stays, the rest
     * becomes "****". Null and "" are returned as they are.
     */
    @Nullable
    public static String cutCredentials(@Nullable String credentials) {
        if (isEmpty(credentials)) {
            return credentials;
        }
        return credentials.substring(0, Math.min(4, credentials.length() / 4)) + "****";
    }
}
