/*
 * Describes one outgoing HTTP request, which cannot be changed through its public methods: URL,
 * method, media type, headers, optional body and a persistent flag. Builder collects these values.
 * Its method call checks that the method and body fit together, and build requires a URL and a
 * media type. newBuilder copies a request into a Builder with its own header list, so a changed
 * copy leaves the original list alone. Body describes a payload by content type, length and
 * writeTo, and the create factories wrap a string or a byte range.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSPair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class HttpRequest {
    final URL url;
    final Method method;
    final MediaType mediaType;
    final List<MRGSPair<String, String>> headers;
    final Body body;
    final boolean persistent;

    HttpRequest(@NonNull Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.mediaType = builder.mediaType;
        // The request keeps the builder's own header list rather than a copy, so addHeader calls
        // on the same builder after build also change this request's headers.
        this.headers = builder.headers;
        this.body = builder.body;
        this.persistent = builder.persistent;
    }

    @Nullable
    public Body body() {
        return body;
    }

    @NonNull
    public List<MRGSPair<String, String>> headers() {
        return headers;
    }

    @NonNull
    public MediaType mediaType() {
        return mediaType;
    }

    @NonNull
    public Method method() {
        return method;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public boolean persistent() {
        return persistent;
    }

    @NonNull
    public URL url() {
        return url;
    }

    public static abstract class Body {
        @NonNull
        public static Body create(@NonNull final MediaType contentType,
                                  @NonNull final String content) {
            // The string becomes UTF-8 bytes, so contentLength counts bytes rather than chars: "é"
            // gives 2.
            return create(contentType, content.getBytes(Charset.forName("utf-8")));
        }

        @NonNull
        public static Body create(@NonNull final MediaType contentType,
                                  @NonNull final byte[] content) {
            return create(contentType, content, 0, content.length);
        }

        @NonNull
        public static Body create(@NonNull final MediaType contentType,
                                  @NonNull final byte[] content,
                                  final int offset, final int byteCount) {
            if (content == null) throw new NullPointerException("content == null");
            // The offset and count are checked against the array length before the anonymous body
            // captures them.
            ApiUtils.checkOffsetAndCount(content.length, offset, byteCount);
            // The body keeps a reference to the array and writes exactly byteCount bytes from
            // offset on each writeTo call. With offset 2 and byteCount 3 on a 10-byte array, it
            // writes indices 2 to 4 every time, so it can be written more than once.
            return new Body() {
                @Override
                public MediaType contentType() {
                    return contentType;
                }

                @Override
                public long contentLength() {
                    return byteCount;
                }

                @Override
                public void writeTo(OutputStream sink) throws IOException {
                    sink.write(content, offset, byteCount);
                }
            };
        }

        @NonNull
        public abstract MediaType contentType();

        /**
         * The default of -1 means the length is unknown; bodies from create override it with
         * byteCount.
         */
        public long contentLength() throws IOException {
            return -1;
        }

        public abstract void writeTo(OutputStream sink) throws IOException;
    }

    public static class Builder {
        private URL url;
        /**
         * A new builder starts as a GET with no body, form media type and persistent off.
         */
        private Method method = Method.GET;
        private MediaType mediaType = MediaType.APPLICATION_FORM;
        private List<MRGSPair<String, String>> headers = new ArrayList<>();
        private Body body;
        private boolean persistent = false;

        public Builder() {
        }

        @NonNull
        public Builder addHeader(@NonNull final String name, @NonNull final String value) {
            headers.add(new MRGSPair<>(name, value));
            return this;
        }

        @NonNull
        public HttpRequest build() {
            if (url == null) throw new IllegalStateException("url == null");
            if (mediaType == null) throw new IllegalStateException("MediaType == null");
            return new HttpRequest(this);
        }

        @NonNull
        public Builder delete() {
            // delete and the no-argument post pass ApiUtils.EMPTY_REQUEST instead of null, so they
            // go through the same body checks in method as an explicit body.
            return method(Method.DELETE, ApiUtils.EMPTY_REQUEST);
        }

        @NonNull
        public Builder get() {
            return method(Method.GET, null);
        }

        @NonNull
        public Builder head() {
            return method(Method.HEAD, null);
        }

        @NonNull
        public Builder mediaType(final MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        @NonNull
        public Builder method(@NonNull final Method method, @Nullable final Body body) {
            if (method == null) {
                throw new NullPointerException("method == null");
            }
            if (method.toString().length() == 0) {
                throw new IllegalArgumentException("method.length() == 0");
            }
            // Both body rules are decided by ApiUtils from the method's string form; a GET given a
            // body is refused here when permitsRequestBody rejects it.
            if (body != null && !ApiUtils.permitsRequestBody(method.toString())) {
                throw new IllegalArgumentException("method " + method + " must not have a request body.");
            }
            if (body == null && ApiUtils.requiresRequestBody(method.toString())) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }
            // Method and body are assigned together only after every check passes, so a rejected
            // call leaves the builder as it was.
            this.method = method;
            this.body = body;
            return this;
        }

        @NonNull
        public Builder persistent(final boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        @NonNull
        public Builder post() {
            return post(ApiUtils.EMPTY_REQUEST);
        }

        @NonNull
        public Builder post(@NonNull final Body body) {
            return method(Method.POST, body);
        }

        @NonNull
        public Builder url(@NonNull final String url) {
            if (url == null) throw new NullPointerException("url == null");

            try {
                // URI.create throws IllegalArgumentException for bad syntax, and that passes
                // straight through. toURL throws MalformedURLException, an IOException, for
                // example for a relative URI. That case is rethrown as IllegalArgumentException
                // carrying its message and e.getCause().
                return url(URI.create(url).toURL());
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getMessage(), e.getCause());
            }
        }

        @NonNull
        public Builder url(@NonNull final URL url) {
            if (url == null) throw new NullPointerException("url == null");
            this.url = url;
            return this;
        }

        Builder(HttpRequest request) {
            this.url = request.url;
            this.method = request.method;
            this.mediaType = request.mediaType;
            // The header list is copied so that addHeader on the new builder leaves the source
            // request alone; the Body object itself is shared.
            this.headers = new ArrayList<>(request.headers);
            this.body = request.body;
            this.persistent = request.persistent;
        }
    }
}
