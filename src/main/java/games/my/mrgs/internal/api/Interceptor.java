package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Sees each request on its way out and may change it, repeat it or change its response.
 */
public interface Interceptor {
    HttpResponse intercept(@NonNull Chain chain) throws IOException;

    interface Chain {
        @NonNull
        HttpRequest request();

        /**
         * Hands the request to the next interceptor, or to the network after the last one. May be
         * called more than once.
         */
        @NonNull
        HttpResponse proceed(@NonNull HttpRequest request) throws IOException;
    }
}
