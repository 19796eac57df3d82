/*
 * execute() starts a RealChain at index 0. Each chain's proceed passes the request to the
 * interceptor at its index, together with a chain one step further on; the chain past the last
 * interceptor calls send(). An interceptor can therefore swap the request, call proceed more than
 * once, or return without reaching the network. send() opens a new HttpURLConnection for each
 * call, applies the client's timeouts and the request's headers and body, builds an HttpResponse
 * from the status, headers and body text, and disconnects on every path.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Runs the client's interceptors in order, then sends the request with HttpURLConnection and reads
 * the whole body as a UTF-8 String.
 */
final class CallImpl implements Call {
    private final RestClient client;
    private final HttpRequest request;

    CallImpl(@NonNull RestClient client, @NonNull HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public HttpResponse execute() throws IOException {
        return new RealChain(0, request).proceed(request);
    }

    @NonNull
    private HttpResponse send(@NonNull HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.url().openConnection();
        try {
            connection.setConnectTimeout(client.connectTimeoutMillis());
            connection.setReadTimeout(client.readTimeoutMillis());
            // Method constant names are the wire verbs, so this gives GET, POST, DELETE or HEAD.
            connection.setRequestMethod(request.method().toString());
            for (MRGSPair<String, String> header : request.headers()) {
                connection.addRequestProperty(header.first, header.second);
            }

            HttpRequest.Body body = request.body();
            if (body != null) {
                connection.setDoOutput(true);
                // The body's media type replaces any Content-Type header the request already
                // carried.
                connection.setRequestProperty("Content-Type", body.contentType().toString());
                OutputStream out = connection.getOutputStream();
                try {
                    body.writeTo(out);
                } finally {
                    // Closing the stream ends the request body, and it is closed even when writeTo
                    // throws.
                    MRGSStreamUtils.closeSilently(out);
                }
            }

            // getResponseCode sends the request if it hasn't gone yet and blocks until the status
            // line has been read.
            int code = connection.getResponseCode();
            HttpResponse.Builder builder = new HttpResponse.Builder()
                    .request(request)
                    .code(code)
                    .message(connection.getResponseMessage() != null ? connection.getResponseMessage() : "");
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line is listed under a null name.
                if (header.getKey() != null) {
                    for (String value : header.getValue()) {
                        builder.addHeader(header.getKey(), value);
                    }
                }
            }

            // Error codes carry their body in the error stream, which is null when there is none.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                // The whole stream is read here, before the disconnect in the finally ends the
                // connection.
                builder.body(MRGSStreamUtils.streamToString(in));
            }
            return builder.build();
        } finally {
            connection.disconnect();
        }
    }

    private final class RealChain implements Interceptor.Chain {
        private final int index;
        private final HttpRequest request;

        RealChain(int index, @NonNull HttpRequest request) {
            this.index = index;
            this.request = request;
        }

        @NonNull
        @Override
        public HttpRequest request() {
            return request;
        }

        @NonNull
        @Override
        public HttpResponse proceed(@NonNull HttpRequest request) throws IOException {
            // Example: with two interceptors, index 0 and index 1 run them in turn, and index 2
            // reaches send().
            List<Interceptor> interceptors = client.interceptors();
            if (index < interceptors.size()) {
                // Each step gets a new chain and this one stays unchanged, so calling proceed
                // again runs the rest of the chain again from the same point.
                return interceptors.get(index).intercept(new RealChain(index + 1, request));
            }
            return send(request);
        }
    }
}
