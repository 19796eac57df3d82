package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;

/**
 * Answer of a support request, delivered on the main thread.
 */
public interface Callback<T> {

    void onResponse(@NonNull Response<T> response);

    /**
     * @param t a {@link MyGamesSupportApi.ApiError} with the error code.
     */
    void onFailure(@NonNull Throwable t);
}
