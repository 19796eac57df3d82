package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;

/**
 * Implementation for obtaining device advertising identifier via {@link AdvertisingIdClient}
 */
public final class GoogleAdvertisingIdClient implements IdClient {

    /**
     * Written only once, from null to a value, by getInfo. It is volatile so other threads see the
     * fully built object without taking the lock.
     */
    private volatile Info info = null;
    private static volatile IdClient instance;

    GoogleAdvertisingIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        // Double-checked creation: the lock-free read is the fast path, and the second read under
        // the class lock stops two racing threads from each creating an instance.
        IdClient ref = instance;
        if (ref == null) {
            synchronized (GoogleAdvertisingIdClient.class) {
                ref = instance;
                if (ref == null) {
                    ref = new GoogleAdvertisingIdClient();
                    instance = ref;
                }
            }
        }

        return ref;
    }

    /**
     * Never fetches. Returns null until getInfo has succeeded once.
     */
    @Override
    public String getId() {
        return info != null ? info.getId() : null;
    }

    /**
     * Method must not be called from the main thread
     * @param context Context
     * @return Returns an object holding the AdvertisingId and its LimitAdTracking field
     * @throws Exception May throw from {@link AdvertisingIdClient#getAdvertisingIdInfo(Context)}
     * @throws NoClassDefFoundError Possible exception in case of missing on-device Google Play Services
     */
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();

        // If getAdvertisingIdInfo throws, info stays null and the exception propagates, so the next
        // call tries again. After a success, every call returns the same cached object.
        Info ref = info;
        if (ref == null) {
            synchronized (this) {
                ref = info;
                if (ref == null) {
                    final AdvertisingIdClient.Info realInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    ref = new GoogleInfo(realInfo);
                    info = ref;
                }
            }
        }

        return ref;
    }

    @Override
    public boolean hasId() {
        return info != null && info.getId() != null;
    }

    private static final class GoogleInfo implements IdClient.Info {

        private final boolean isLimitAdTrackingEnabled;
        private final String advertisingId;

        @Override
        public String getId() { return advertisingId; }

        @Override
        public boolean isLimitAdTrackingEnabled() { return isLimitAdTrackingEnabled; }

        @Override
        public @NonNull String toString() {
            return "GoogleAdvertising.Info{" +
                            "advertisingId='" + advertisingId + '\'' +
                            ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                            '}';
        }

        private GoogleInfo(@NonNull AdvertisingIdClient.Info info) {
            advertisingId = info.getId();
            isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
        }
    }
}
