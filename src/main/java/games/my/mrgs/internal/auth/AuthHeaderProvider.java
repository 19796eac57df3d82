package games.my.mrgs.internal.auth;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Interceptor;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Adds "Authorization: Bearer <token>" to each request, authorizing first when there is no token or
 * it expires soon. A 401 answer drops the token, so the next request authorizes again.
 */
public final class AuthHeaderProvider implements Interceptor {
    private final AuthCenter authCenter;

    public AuthHeaderProvider(@NonNull AuthCenter authCenter) {
        this.authCenter = authCenter;
    }

    @Override
    public HttpResponse intercept(@NonNull Chain chain) throws IOException {
        String token;
        synchronized (authCenter) {
            if (!authCenter.isAuthorized() || authCenter.isSoonExpired()) {
                authCenter.authorize();
            }
            token = authCenter.getAccessToken();
        }

        HttpRequest request = chain.request().newBuilder()
                .addHeader("Authorization", "Bearer " + token)
                .build();
        HttpResponse response = chain.proceed(request);
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            authCenter.reset();
        }
        return response;
    }
}
