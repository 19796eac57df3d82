package games.my.mrgs.support.internal.api;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.api.RetryRequestInterceptor;
import games.my.mrgs.internal.auth.AuthCenterImpl;
import games.my.mrgs.internal.auth.AuthHeaderProvider;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Function;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The support server on the SDK's host: the widget page at "{host}/support/" and JSON requests to
 * "/api/{appId}/support/...", authorized like the SDK's other API calls. An answer carries
 * "response", or "errorText" with an optional "errorCode" (one of MRGSMyGamesSupport's codes).
 */
public final class MyGamesSupportApi {

    @Nullable
    private static RestClient client;

    private MyGamesSupportApi() {
    }

    /**
     * The widget page, opened with the code from the auth request on the given page path.
     */
    @NonNull
    public static Uri category(@NonNull String login, @NonNull String path, String systemName, String systemVersion) {
        return Uri.parse(host().getMRGSHost() + "support/").buildUpon()
                .appendQueryParameter("code", login)
                .appendQueryParameter("page", path)
                .appendQueryParameter("systemName", systemName)
                .appendQueryParameter("systemVersion", systemVersion)
                .build();
    }

    /**
     * Posts the body as JSON in the background; the callback gets parser's result for the answer's
     * "response" object (null if it has none) on the main thread, unless disposed before.
     */
    @NonNull
    public static <T> Disposable post(@NonNull final String endpoint, @NonNull final MRGSMap body,
                                      @NonNull final Function<JSONObject, T> parser, @NonNull final Callback<T> callback) {
        final AtomicBoolean disposed = new AtomicBoolean();
        MRGSThreadUtil.invokeInBackground(() -> {
            Response<T> response = null;
            ApiError error = null;
            try {
                final String appId = MRGSApplication.getInstance().getAppId();
                final HttpResponse httpResponse = getClient().newCall(new HttpRequest.Builder()
                        .url(host().makeEndpoint(appId, endpoint))
                        .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.asJsonString()))
                        .build()).execute();
                if (!httpResponse.isSuccessful()) {
                    throw new IOException("Http request failed, code: " + httpResponse.code());
                }
                final JSONObject answer = new JSONObject(String.valueOf(httpResponse.body()));
                if (answer.has("errorText")) {
                    error = new ApiError(answer.optInt("errorCode", MRGSMyGamesSupport.UNKNOWN_ERROR), answer.optString("errorText"));
                } else {
                    response = new Response<>(parser.apply(answer.optJSONObject("response")));
                }
            } catch (IOException e) {
                error = new ApiError(MRGSMyGamesSupport.NETWORK_ERROR, String.valueOf(e.getMessage()));
            } catch (Exception e) {
                error = new ApiError(MRGSMyGamesSupport.UNKNOWN_ERROR, String.valueOf(e.getMessage()));
            }
            final Response<T> result = response;
            final ApiError failure = error;
            MRGSThreadUtil.runOnUiThread(() -> {
                if (disposed.get()) {
                    return;
                }
                if (failure != null) {
                    callback.onFailure(failure);
                } else {
                    callback.onResponse(result);
                }
            });
        });
        return () -> disposed.set(true);
    }

    @NonNull
    private static MRGSHost host() {
        return ((MRGServiceImpl) MRGService.getInstance()).getHost();
    }

    /**
     * One client for every request, so the access token is asked for once.
     */
    @NonNull
    private static synchronized RestClient getClient() {
        if (client == null) {
            final MRGSApplication application = MRGSApplication.getInstance();
            client = new RestClient.Builder()
                    .addInterceptor(new RetryRequestInterceptor())
                    .addInterceptor(new AuthHeaderProvider(new AuthCenterImpl(application.getAppId(), application.getAppSecret(), host())))
                    .build();
        }
        return client;
    }

    /**
     * A failed request: the server's error, or NETWORK_ERROR / UNKNOWN_ERROR.
     */
    public static final class ApiError extends Exception {
        public final int code;

        ApiError(int code, @NonNull String message) {
            super(message);
            this.code = code;
        }
    }
}
