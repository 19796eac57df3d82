package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

final class TrackerUtils {

    private TrackerUtils() {
    }

    /**
     * Puts the value only when it is not null, so an unset field is left out of the event.
     */
    static void optParam(@NonNull Map<String, Object> params, @NonNull String key, @Nullable Object value) {
        if (value != null) {
            params.put(key, value);
        }
    }
}
