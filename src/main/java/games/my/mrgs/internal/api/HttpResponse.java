/*
 * Holds the result of an HTTP call: the request it answers, the status code and message, the
 * headers, and the body already read as text. Builder collects the fields. build refuses a missing
 * request or message and a code that was never set. newBuilder copies the values into a Builder
 * with a fresh header list.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.List;

public class HttpResponse {

    @NonNull
    final HttpRequest request;
    final int code;
    @NonNull
    final String message;
    @NonNull
    final List<MRGSPair<String, String>> headers;
    final String body;

    HttpResponse(@NonNull final Builder builder) {
        this.request = builder.request;
        this.code = builder.code;
        this.message = builder.message;
        // The response keeps the builder's header list itself, so later addHeader calls on that
        // builder also show up here.
        this.headers = builder.headers;
        this.body = builder.body;
    }

    @Nullable
    public String body() {
        return body;
    }

    public int code() {
        return code;
    }

    @NonNull
    public List<MRGSPair<String, String>> headers() {
        return headers;
    }

    /**
     * Only 2xx codes count as success: 204 is true, while 199 and 304 are false.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    @NonNull
    public String message() {
        return message;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    public HttpRequest request() {
        return request;
    }

    public static class Builder {
        /**
         * -1 marks a code that was never set. build rejects any negative value, so code(0) still
         * passes.
         */
        int code = -1;
        @NonNull
        List<MRGSPair<String, String>> headers;
        HttpRequest request;
        /**
         * The message has no default; build throws if message was never called, so an empty string
         * must be set explicitly when the server sends none.
         */
        String message;
        String body;

        public Builder() {
            this.headers = new ArrayList<>();
        }

        @NonNull
        public Builder addHeader(@NonNull final String name, @NonNull final String value) {
            headers.add(new MRGSPair<>(name, value));
            return this;
        }

        @NonNull
        public Builder body(@Nullable final String body) {
            this.body = body;
            return this;
        }

        @NonNull
        public HttpResponse build() {
            if (request == null) throw new IllegalStateException("request == null");
            if (code < 0) throw new IllegalStateException("code < 0: " + code);
            if (message == null) throw new IllegalStateException("message == null");
            return new HttpResponse(this);
        }

        @NonNull
        public Builder code(final int code) {
            this.code = code;
            return this;
        }

        @NonNull
        public Builder message(@NonNull final String message) {
            this.message = message;
            return this;
        }

        @NonNull
        public Builder request(@NonNull final HttpRequest request) {
            this.request = request;
            return this;
        }

        Builder(@NonNull HttpResponse response) {
            this.request = response.request;
            this.code = response.code;
            this.message = response.message;
            // The header list is copied so the new builder can add headers without changing the
            // source response.
            this.headers = new ArrayList<>(response.headers());
            this.body = response.body;
        }
    }
}
