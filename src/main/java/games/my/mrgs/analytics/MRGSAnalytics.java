/*
 * Gives lazy access to the one analytics instance, an AnalyticsImpl, and to the AppsFlyer facade
 * and event sending it implements.
 */
package games.my.mrgs.analytics;

import androidx.annotation.NonNull;

import games.my.mrgs.analytics.internal.AnalyticsImpl;

import java.util.Map;

/**
 * Public entry point of the analytics module (AppsFlyer).
 */
public abstract class MRGSAnalytics {
    private static volatile MRGSAnalytics instance;

    @NonNull
    public static MRGSAnalytics getInstance() {
        // Double-checked locking: the volatile field is read once outside the lock, then again
        // inside it, so only one thread creates the instance.
        MRGSAnalytics localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSAnalytics.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AnalyticsImpl();
                }
            }
        }
        return localInstance;
    }

    @NonNull
    public abstract MRGSAppsFlyer getAppsFlyer();

    public abstract void sendEvent(@NonNull String event, Map<String, Object> values);
}
