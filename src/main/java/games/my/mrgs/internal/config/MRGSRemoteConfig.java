/*
 * Abstract entry point for remote configuration. getInstance lazily creates one RemoteConfigImpl
 * using double-checked locking, and the abstract methods cover requesting a config, registering
 * listeners, and reading the config held in memory or stored on disk.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class MRGSRemoteConfig {
    public static final String ACTION = "config";
    public static final String TAG = "MRGSRemoteConfig";
    /**
     * Volatile, so a thread that reads a non-null value also sees a fully built object. The
     * unlocked first check depends on this.
     */
    private static volatile MRGSRemoteConfig instance;

    public static @NonNull
    MRGSRemoteConfig getInstance() {
        // Reads the volatile field once on the fast path and returns that copy.
        MRGSRemoteConfig localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSRemoteConfig.class) {
                // Checks again under the lock, because another thread may have created the
                // instance after the first check.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new RemoteConfigImpl();
                }
            }
        }
        return localInstance;
    }

    public interface OnUpdateConfigListener {
        void onConfigUpdated(@NonNull MRGSConfig config);
    }

    public abstract void addOnUpdateConfigListener(@Nullable OnUpdateConfigListener listener);

    public abstract void updateConfig();

    public abstract boolean removeOnUpdateConfigListener(@NonNull OnUpdateConfigListener listener);

    @Nullable
    public abstract MRGSConfig getConfig();

    /**
     * Returns last actual {@link MRGSConfig} instance.
     * <p>
     * Retrieved from {@link RemoteConfigStorage} if needed. Might be slow.
     *
     * @return {@link MRGSConfig}
     */
    @Nullable
    public abstract MRGSConfig getLatestConfig();

    public abstract boolean hasConfig();
}
