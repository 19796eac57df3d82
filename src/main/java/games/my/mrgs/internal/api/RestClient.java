/*
 * Holds the settings for making HTTP calls: connect and read timeouts in milliseconds, each 10000
 * by default, and an ordered list of interceptors. newCall pairs a request with this client in a
 * CallImpl. Builder collects the settings, and newBuilder copies the current ones so a changed
 * client can be built without touching this one.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RestClient implements Call.Factory {
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 10000;
    final int connectTimeout;
    final int readTimeout;
    final List<Interceptor> interceptors;

    public RestClient() {
        this(new Builder());
    }

    public int connectTimeoutMillis() {
        return connectTimeout;
    }

    public List<Interceptor> interceptors() {
        return interceptors;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public Call newCall(HttpRequest request) {
        return new CallImpl(this, request);
    }

    public int readTimeoutMillis() {
        return readTimeout;
    }

    RestClient(@NonNull Builder builder) {
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        // unmodifiableList is a read-only view of the builder's list, not a copy, so interceptors
        // added later through the same builder also appear in this client.
        interceptors = Collections.unmodifiableList(builder.interceptors);
    }

    public static final class Builder {
        int connectTimeout;
        int readTimeout;
        /**
         * Interceptors stay in the order addInterceptor was called.
         */
        final List<Interceptor> interceptors = new ArrayList<>();

        public Builder() {
            connectTimeout = DEFAULT_CONNECT_TIMEOUT;
            readTimeout = DEFAULT_READ_TIMEOUT;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            // A null interceptor is rejected here, at the time it is added.
            if (interceptor == null) throw new IllegalArgumentException("interceptor == null");
            interceptors.add(interceptor);
            return this;
        }

        @NonNull
        public RestClient build() {
            return new RestClient(this);
        }

        @NonNull
        public Builder connectTimeout(long timeout, @NonNull TimeUnit unit) {
            // The stored value is whatever ApiUtils.checkTimeout returns for this timeout and
            // unit, and connectTimeoutMillis later returns it unchanged.
            connectTimeout = ApiUtils.checkTimeout("connectTimeout", timeout, unit);
            return this;
        }

        public List<Interceptor> interceptors() {
            return interceptors;
        }

        @NonNull
        public Builder readTimeout(long timeout, @NonNull TimeUnit unit) {
            readTimeout = ApiUtils.checkTimeout("readTimeout", timeout, unit);
            return this;
        }

        Builder(@NonNull RestClient client) {
            connectTimeout = client.connectTimeout;
            readTimeout = client.readTimeout;
            // The interceptors go into this builder's own new list, so adding more here leaves the
            // source client's list unchanged.
            interceptors.addAll(client.interceptors);
        }
    }
}
