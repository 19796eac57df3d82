package games.my.mrgs.support.internal.api;

import androidx.annotation.Nullable;

/**
 * A successful answer; its data is null when the server sent none.
 */
public final class Response<T> {

    @Nullable
    private final T data;

    Response(@Nullable T data) {
        this.data = data;
    }

    @Nullable
    public T getData() {
        return data;
    }
}
