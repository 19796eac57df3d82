/*
 * Callers add params and headers, may set timeouts, then call Execute. Execute builds the request,
 * runs it on the calling thread and stores the code, message and body in fields that the getters
 * return. Before Execute, the getters give 0 and null.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSPair;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Simple blocking client for one request: GET sends the params in the query string, POST as a form
 * body. The answer is read by getResponseCode, getErrorMessage and getResponse after Execute.
 */
public class MRGSRestClient {
    public enum RequestMethod {
        GET,
        POST
    }

    private final String url;
    /**
     * Lists keep their order and allow repeated names, so a name added twice is sent twice.
     */
    private final List<MRGSPair<String, String>> params = new ArrayList<>();
    private final List<MRGSPair<String, String>> headers = new ArrayList<>();
    /**
     * Execute makes the client from this builder, so the timeouts must be set before Execute to
     * take effect.
     */
    private final RestClient.Builder clientBuilder = new RestClient.Builder();
    private int responseCode;
    private String errorMessage;
    private String response;

    public MRGSRestClient(@NonNull String url) {
        this.url = url;
    }

    public void AddParam(@NonNull String name, @NonNull String value) {
        params.add(new MRGSPair<>(name, value));
    }

    public void AddHeader(@NonNull String name, @NonNull String value) {
        headers.add(new MRGSPair<>(name, value));
    }

    public void setConnectionTimeout(int timeoutMillis) {
        clientBuilder.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void setSocketTimeout(int timeoutMillis) {
        clientBuilder.readTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void Execute(@NonNull RequestMethod method) throws IOException {
        HttpRequest.Builder builder = new HttpRequest.Builder();
        String form = formatParams();
        if (method == RequestMethod.POST) {
            builder.url(url).post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, form));
        } else {
            builder.url(form.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + form).get();
        }
        for (MRGSPair<String, String> header : headers) {
            builder.addHeader(header.first, header.second);
        }

        HttpResponse httpResponse = clientBuilder.build().newCall(builder.build()).execute();
        responseCode = httpResponse.code();
        errorMessage = httpResponse.message();
        response = httpResponse.body();
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    @Nullable
    public String getResponse() {
        return response;
    }

    @NonNull
    private String formatParams() throws IOException {
        StringBuilder form = new StringBuilder();
        for (MRGSPair<String, String> param : params) {
            // The separator goes only between pairs, so no params give an empty string.
            if (form.length() > 0) {
                form.append('&');
            }
            // Names and values are form-encoded as UTF-8, so a space becomes "+" and "&" becomes
            // "%26": name "a b" with value "x&y" gives "a+b=x%26y".
            form.append(URLEncoder.encode(param.first, "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.second, "UTF-8"));
        }
        return form.toString();
    }
}
