package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

/**
 * Content types of request bodies; toString() gives the Content-Type header value.
 */
public enum MediaType {
    APPLICATION_JSON("application/json; charset=utf-8"),
    APPLICATION_FORM("application/x-www-form-urlencoded; charset=utf-8");

    private final String value;

    MediaType(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        return value;
    }
}
