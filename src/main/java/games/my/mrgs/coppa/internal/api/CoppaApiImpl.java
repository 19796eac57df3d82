/*
 * Sends the two email requests to the server and hands the "response" part of each reply to a
 * callback. Both methods share one lazily built REST client whose auth header uses the app id and
 * secret read on first use, while each request URL reads the app id again at call time. Each
 * method builds its request, checks the status and body, extracts "response" and calls onSuccess.
 * Any throwable along the way, including one thrown by onSuccess itself, is wrapped and passed to
 * onFailure. The callback runs on the calling thread before the method returns.
 */
package games.my.mrgs.coppa.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.api.RetryRequestInterceptor;
import games.my.mrgs.internal.auth.AuthCenterImpl;
import games.my.mrgs.internal.auth.AuthHeaderProvider;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Provider;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoppaApiImpl implements CoppaApi {

    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_TOKEN = "token";

    /**
     * Key in the reply whose value goes to the callback: an array for checkEmail, an object for
     * createEmail.
     */
    private static final String J_RESPONSE = "response";

    private final Provider<String> appIdProvider;
    private final Provider<String> appSecretProvider;
    private final MRGSHost host;
    /**
     * Built once on the first request; volatile so that a client published by one thread is seen
     * fully built by the others in getRestClient.
     */
    private volatile RestClient restClient;

    public CoppaApiImpl(@NonNull Provider<String> appIdProvider,
                        @NonNull Provider<String> appSecretProvider,
                        @NonNull MRGSHost host) {
        this.appIdProvider = appIdProvider;
        this.appSecretProvider = appSecretProvider;
        this.host = host;
    }

    /**
     * Reads the app id and secret and builds a client whose auth interceptor uses them. When
     * either is null or empty it throws without caching anything, so a later call builds the
     * client again once the providers return values. The retry interceptor is added before the
     * auth header provider.
     */
    private RestClient createRestClient() throws IllegalArgumentException {
        String appId = appIdProvider.get();
        if (MRGSStringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("App id cannot be null or empty");
        }

        String appSecret = appSecretProvider.get();
        if (MRGSStringUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException("App secret cannot be null or empty");
        }

        AuthCenterImpl authActor = new AuthCenterImpl(
                appId,
                appSecret,
                host
        );

        return new RestClient.Builder()
                .addInterceptor(new RetryRequestInterceptor())
                .addInterceptor(new AuthHeaderProvider(authActor))
                .build();
    }

    /**
     * Double-checked locking. The unsynchronized read skips the lock once a client exists, and the
     * second read inside the lock stops two threads that both saw null from building two clients.
     */
    private RestClient getRestClient() throws IllegalArgumentException {
        RestClient client = restClient;
        if (client == null) {
            synchronized (this) {
                client = restClient;
                if (client == null) {
                    client = createRestClient();
                    restClient = client;
                }
            }
        }
        return client;
    }

    @Override
    public void checkEmail(@NonNull List<String> tokens, @NonNull Callback<JSONArray> callback) {
        try {
            // The request body is one JSON object holding the tokens as an array under "token":
            // tokens ["a", "b"] give {"token":["a","b"]}, and an empty list gives {"token":[]}.
            JSONObject data = new JSONObject();

            final JSONArray array = new JSONArray();
            for (final String key : tokens) {
                array.put(key);
            }
            data.putOpt(PARAM_TOKEN, array);

            RestClient client = getRestClient();

            HttpResponse httpResponse = client.newCall(new HttpRequest.Builder()
                    .url(host.checkEmail(appIdProvider.get()))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, data
                            .toString())).build()).execute();

            // An unsuccessful status ends the call here, with the code and message put into the
            // failure text.
            if (!httpResponse.isSuccessful()) {
                throw new IllegalArgumentException("Http request failed, code: " + httpResponse.code() +
                        " message: " + httpResponse.message());
            }

            String body = httpResponse.body();
            if (MRGSStringUtils.isEmpty(body)) {
                throw new IllegalArgumentException("Http body is empty");
            }

            // The body must parse as a JSON object; a top-level array or plain text throws here
            // and is reported through onFailure.
            JSONObject mainObject = new JSONObject(body);

            if (mainObject.has(J_RESPONSE)) {

                // getJSONArray throws if the value is not an array, and that exception also ends
                // up in onFailure.
                JSONArray response = mainObject.getJSONArray(J_RESPONSE);
                callback.onSuccess(response);
            } else {
                throw new IllegalArgumentException("Response is null");
            }

        } catch (Throwable t) {
            // Wrapped so the caller always gets an Exception carrying the same message, with the
            // original throwable as its cause.
            callback.onFailure(new Exception(t.getMessage(), t));
        }
    }

    @Override
    public void createEmail(@NonNull String email, @NonNull Callback<JSONObject> callback) {
        try {

            RestClient client = getRestClient();

            HttpResponse httpResponse = client.newCall(new HttpRequest.Builder()
                    .url(host.createEmail(appIdProvider.get()))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM,
                            PARAM_EMAIL + "=" + URLEncoder.encode(email, "UTF-8")))
                    .build()).execute();

            if (!httpResponse.isSuccessful()) {
                throw new IllegalArgumentException("Http request failed, code: " + httpResponse.code() +
                        " message: " + httpResponse.message());
            }

            String body = httpResponse.body();
            if (MRGSStringUtils.isEmpty(body)) {
                throw new IllegalArgumentException("Http body is empty");
            }

            JSONObject mainObject = new JSONObject(body);

            if (mainObject.has(J_RESPONSE)) {
                // Unlike checkEmail, the value under "response" must be a JSON object here.
                JSONObject response = mainObject.getJSONObject(J_RESPONSE);
                callback.onSuccess(response);
            } else {
                throw new IllegalArgumentException("Response is null");
            }

        } catch (Throwable t) {
            callback.onFailure(new Exception(t.getMessage(), t));
        }
    }
}
