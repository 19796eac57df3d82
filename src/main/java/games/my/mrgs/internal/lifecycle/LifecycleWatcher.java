package games.my.mrgs.internal.lifecycle;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Process-wide access point. getInstance always builds an ActivityLifecycleWatcher.
 */
public abstract class LifecycleWatcher {

    private static volatile LifecycleWatcher instance;

    public static LifecycleWatcher getInstance() {
        // Double-checked locking. Because instance is volatile, threads that skip the lock still
        // see a fully built object.
        if (instance == null) {
            synchronized (LifecycleWatcher.class) {
                if (instance == null) {
                    instance = new ActivityLifecycleWatcher();
                }
            }
        }

        return instance;
    }

    /**
     * With ActivityLifecycleWatcher this is null until an activity has been started or resumed.
     */
    public abstract Activity getCurrentActivity();

    /**
     * Check status application.
     *
     * @return true or false.
     */
    public abstract boolean isApplicationActive();

    public abstract void setOnLifecycleListener(OnLifecycleListener listener);

    /**
     * Listener of lifecycle events.
     */
    public interface OnLifecycleListener {
        /**
         * Triggers when {@link Activity#onStart()} called while no other activity is started.
         *
         * @param activity first started activity in application.
         */
        void onApplicationStarted(@NonNull Activity activity);

        /**
         * Triggers when {@link Activity#onStop()} called for the last started activity.
         *
         * @param activity activity for which called {@link Activity#onStop()}
         */
        void onApplicationStopped(@NonNull Activity activity);

        /**
         * Triggers when {@link Activity#onPause()} called.
         *
         * @param activity activity for which called {@link Activity#onPause()}
         */
        void onActivityPaused(@NonNull Activity activity);

        /**
         * Triggers when {@link Activity#onResume()} called.
         *
         * @param activity activity for which called {@link Activity#onResume()}
         */
        void onActivityResumed(@NonNull Activity activity);
    }
}
