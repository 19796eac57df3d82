package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

import java.io.IOException;

/**
 * Repeats a request that failed with an IOException or a 5xx answer, up to MAX_RETRIES more
 * times. The last answer or exception is passed on.
 */
public final class RetryRequestInterceptor implements Interceptor {
    private static final int MAX_RETRIES = 2;

    @Override
    public HttpResponse intercept(@NonNull Chain chain) throws IOException {
        HttpRequest request = chain.request();
        for (int retry = 0; ; retry++) {
            try {
                HttpResponse response = chain.proceed(request);
                if (response.code() < 500 || retry == MAX_RETRIES) {
                    return response;
                }
                MRGSLog.d("RetryRequestInterceptor: " + request.url() + " answered " + response.code() + ", retry");
            } catch (IOException e) {
                if (retry == MAX_RETRIES) {
                    throw e;
                }
                MRGSLog.d("RetryRequestInterceptor: " + request.url() + " failed: " + e + ", retry");
            }
        }
    }
}
