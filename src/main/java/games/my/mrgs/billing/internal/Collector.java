package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * Gathers data from a store in one or more calls and hands it over once.
 */
public interface Collector<T> {
    void collect(@NonNull ResultCallback<T> callback);

    interface ResultCallback<T> {
        void onSuccess(@NonNull T data);

        void onFailed(@NonNull MRGSError error);
    }
}
