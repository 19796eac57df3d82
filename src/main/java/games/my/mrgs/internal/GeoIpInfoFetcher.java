/*
 * Fetches the device's geo-IP information on a background thread and caches it in one process-wide
 * instance. A caller passes a callback. If a result is cached, the callback gets it on the UI
 * thread at once. Otherwise the callback joins a list, and whichever caller finds no fetch running
 * starts one. When that fetch ends, the list is copied and cleared under the same lock, then each
 * waiting callback gets the same result or error on the UI thread.
 */
package games.my.mrgs.internal;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

final class GeoIpInfoFetcher {
    private static final GeoIpInfoFetcher DEFAULT = new GeoIpInfoFetcher();
    private static final String TAG = GeoIpInfoFetcher.class.getSimpleName();

    /**
     * tries starts at 0 and retries continue while it is below 3, so there are up to four
     * attempts. The waits before them are 0, 3, 6 and 9 seconds.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);
    private static final int MAX_TRIES = 3;

    private static final int ERROR_NO_INTERNET_CONNECTION = -109;
    private static final int ERROR_UNKNOWN = -111;

    /**
     * Null until a fetch succeeds. Every finished fetch overwrites it, so a failed one sets it
     * back to null.
     */
    @Nullable
    private volatile GeoIpInfo geoIpInfo = null;

    /**
     * Guarded by its own monitor together with isRunning, so adding a callback and draining the
     * list cannot interleave.
     */
    private final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> callbacks = new ArrayList<>();
    private volatile boolean isRunning = false;

    private GeoIpInfoFetcher() {
        // private default constructor
    }

    @NonNull
    public static GeoIpInfoFetcher getDefault() {
        return DEFAULT;
    }

    public void fetchGeoIpInfo(@NonNull final BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        MRGSLog.function();
        if (geoIpInfo != null) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.accept(geoIpInfo, null);
                }
            });
        } else {
            // Adding and checking isRunning under the same lock as the drain means a callback
            // added after the drain sees isRunning false and starts a new fetch.
            synchronized (callbacks) {
                callbacks.add(callback);
                if (!isRunning) {
                    isRunning = true;
                    fetchCountyInternal();
                }
            }
        }
    }

    private void fetchCountyInternal() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Pair<GeoIpInfo, MRGSError> pair = fetchGeoIpInfo(RETRY_DELAY, 0);
                // Written before the drain, so a caller arriving after the lock is released reads
                // the new value directly.
                geoIpInfo = pair.first;

                List<BiConsumer<MRGSGeoIpInfo, MRGSError>> tempCallbacks;
                synchronized (callbacks) {
                    // Copied under the lock and notified outside it, so callbacks added during
                    // notification go into a fresh list.
                    tempCallbacks = new ArrayList<>(callbacks);
                    callbacks.clear();
                    isRunning = false;
                }

                notifyCallbacks(geoIpInfo != null ? geoIpInfo.copy() : null, pair.second, tempCallbacks);
            }
        });
    }

    @NonNull
    private Pair<GeoIpInfo, MRGSError> fetchGeoIpInfo(long delay, int tries) {
        // No network ends the attempt at once, with no retry.
        if (!DeviceUtils.isNetworkAvailable()) {
            MRGSLog.d(TAG + " Couldn't fetch GeoIpInfo cause: network connection unavailable.");
            return new Pair<>(null, new MRGSError(ERROR_NO_INTERNET_CONNECTION, "No internet connection."));
        }

        try {
            // The delay grows with the attempt number, for example 2 × 3000 = 6000 ms before the
            // third attempt.
            Thread.sleep(tries * delay);

            final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            final MRGSRestClient client = new MRGSRestClient(service.getHost().getGEO());
            client.setConnectionTimeout(5000);
            client.setSocketTimeout(5000);
            client.Execute(MRGSRestClient.RequestMethod.GET);
            // A non-200 status is thrown, so the catch below counts it as a failed attempt and
            // retries.
            if (client.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                final int code = client.getResponseCode();
                final String reason = client.getErrorMessage();
                throw new IOException("status code: " + code + " reason phrase: " + reason);
            }

            final String response = client.getResponse();
            // An empty body returns an error directly, without a retry.
            if (MRGSStringUtils.isEmpty(response)) {
                MRGSLog.d(TAG + " Couldn't fetch GeoIpInfo cause: The response is empty.");
                return new Pair<>(null, new MRGSError(ERROR_UNKNOWN, "Response is empty."));
            }

            MRGSLog.d(TAG + " fetching GeoIpInfo result: " + response);
            GeoIpInfo geoIpInfo = new GeoIpInfo(response);
            return new Pair<>(geoIpInfo, null);
        } catch (Throwable throwable) {
            MRGSLog.error(TAG + " Couldn't fetch GeoIpInfo cause: " + throwable.getMessage(), throwable);
            // Recursion stops once tries reaches MAX_TRIES. The last failure's message becomes the
            // error.
            if (tries < MAX_TRIES) {
                MRGSLog.d(TAG + " retry fetch GeoIpInfo.");
                return fetchGeoIpInfo(delay, tries + 1);
            }
            return new Pair<>(null, new MRGSError(ERROR_UNKNOWN, throwable.getMessage()));
        }
    }

    private void notifyCallbacks(final MRGSGeoIpInfo geoIpInfo, final MRGSError error, @NonNull final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> callbacks) {
        // All callbacks run in order in one UI-thread task, each with the same info and error.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                for (BiConsumer<MRGSGeoIpInfo, MRGSError> callback : callbacks) {
                    callback.accept(geoIpInfo, error);
                }
            }
        });
    }
}
