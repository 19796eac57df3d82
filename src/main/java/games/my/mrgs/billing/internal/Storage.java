package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

/**
 * Keeps data across runs.
 */
public interface Storage<T> {
    @NonNull
    T read();

    void save(@NonNull T data);
}
