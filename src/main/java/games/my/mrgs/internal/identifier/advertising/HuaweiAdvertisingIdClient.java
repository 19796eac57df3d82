/*
 * Looks up the device advertising identifier through the HMS ads identifier API and caches it in
 * one process-wide client. getClient hands out the shared instance, creating it on first use under
 * a class lock. getInfo does the blocking lookup at most once per success, under the instance
 * lock, and publishes the result in the volatile info field. getId and hasId only read that field,
 * so they return null and false until a getInfo call has succeeded.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;

/**
 * Implementation for obtaining device advertising identifier via {@link AdvertisingIdClient}
 */
public final class HuaweiAdvertisingIdClient implements IdClient {

    /**
     * Null until a getInfo call succeeds; volatile so threads that never take the lock still see
     * the published object.
     */
    private volatile Info info = null;
    private static volatile IdClient instance;

    HuaweiAdvertisingIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        // One volatile read on the fast path; the second check inside the lock stops two racing
        // first callers from each creating a client.
        IdClient ref = instance;
        if (ref == null) {
            synchronized (HuaweiAdvertisingIdClient.class) {
                ref = instance;
                if (ref == null) {
                    ref = new HuaweiAdvertisingIdClient();
                    instance = ref;
                }
            }
        }

        return ref;
    }

    @Override
    public String getId() {
        return info != null ? info.getId() : null;
    }

    /**
     * Method must not be called from the main thread
     * @param context Context
     * @return Returns an object holding the AdvertisingId and its LimitAdTracking field
     * @throws Exception May throw from {@link AdvertisingIdClient#getAdvertisingIdInfo(Context)}
     * @throws NoClassDefFoundError Possible exception in case of missing on-device HMS Core Service
     */
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();

        Info ref = info;
        if (ref == null) {
            synchronized (this) {
                // Re-checked under the lock so callers that arrived together make only one HMS
                // request and then reuse its result.
                ref = info;
                if (ref == null) {
                    // If this throws, nothing is stored and the exception reaches the caller, so
                    // the next getInfo repeats the lookup.
                    final AdvertisingIdClient.Info realInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    ref = new HuaweiInfo(realInfo);
                    info = ref;
                }
            }
        }

        return ref;
    }

    @Override
    public boolean hasId() {
        // Also false after a successful fetch if HMS reported a null id.
        return info != null && info.getId() != null;
    }

    private static final class HuaweiInfo implements IdClient.Info {

        private final boolean isLimitAdTrackingEnabled;
        private final String advertisingId;

        @Override
        public String getId() { return advertisingId; }

        @Override
        public boolean isLimitAdTrackingEnabled() { return isLimitAdTrackingEnabled; }

        @Override
        public @NonNull String toString() {
            return "HuaweiAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }

        /**
         * Copies both values at construction, so the cached wrapper does not hold on to the HMS
         * result object.
         */
        private HuaweiInfo(@NonNull AdvertisingIdClient.Info info) {
            advertisingId = info.getId();
            isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
        }
    }
}
