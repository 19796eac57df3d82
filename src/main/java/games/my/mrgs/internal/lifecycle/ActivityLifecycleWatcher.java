/*
 * Tracks the app's activities through Application lifecycle callbacks, turning per-activity start
 * and stop events into application-level started and stopped notifications for one listener, while
 * pause and resume are forwarded as they come. The callback adapter keeps three pieces of shared
 * state: a count of started activities, the most recent activity and the last event. The getters
 * and the replay in sendMissedEvents read that state. registerActivityLifecycle must run before
 * any state is gathered, but setOnLifecycleListener can come later because it replays what the
 * listener missed.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

public class ActivityLifecycleWatcher extends LifecycleWatcher {
    private static final String TAG = "ActivityLifecycleWatcher";

    private Activity currentActivity;
    /**
     * Number of activities started and not yet stopped; for example A started (1), B started (2),
     * A stopped (1) leaves the app active.
     */
    private int activitiesCount = 0;
    private OnLifecycleListener lifecycleListener;
    private volatile LifecycleEvent lastEvent = null;

    // Replays the events that happened before the listener was set.
    private void sendMissedEvents() {
        // Nothing is replayed until some activity has started or resumed, or when the listener was
        // cleared with null.
        if (lifecycleListener != null && currentActivity != null && lastEvent != null) {
            // A resumed activity is also started, so both calls are replayed, start before resume.
            // ON_STOP is replayed only as a start, while the count is above zero.
            if (lastEvent == LifecycleEvent.ON_RESUME) {
                lifecycleListener.onApplicationStarted(currentActivity);
                lifecycleListener.onActivityResumed(currentActivity);
            } else if (lastEvent == LifecycleEvent.ON_START ||
                    (activitiesCount > 0 && (lastEvent == LifecycleEvent.ON_PAUSE
                            || lastEvent == LifecycleEvent.ON_STOP))) {
                // After a pause or stop the app is still started while the count is above zero.
                lifecycleListener.onApplicationStarted(currentActivity);
            }
        }
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public boolean isApplicationActive() {
        return activitiesCount > 0;
    }

    public void registerActivityLifecycle(@NonNull Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                Log.v(TAG, "onActivityPaused with activity: " + activity);
                lastEvent = LifecycleEvent.ON_PAUSE;

                if (lifecycleListener != null) {
                    lifecycleListener.onActivityPaused(activity);
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                Log.v(TAG, "onActivityResumed with activity: " + activity);
                lastEvent = LifecycleEvent.ON_RESUME;
                // Updating on every resume lets the current activity follow navigation, e.g. going
                // back from B to A, not only the first start.
                currentActivity = activity;

                if (lifecycleListener != null) {
                    lifecycleListener.onActivityResumed(activity);
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                Log.v(TAG, "onActivityStarted with activity: " + activity);
                lastEvent = LifecycleEvent.ON_START;

                // Only the step from zero to one counts as the application starting; later starts
                // just raise the count.
                boolean firstActivity = activitiesCount == 0;
                ++activitiesCount;

                if (firstActivity) {
                    currentActivity = activity;
                    if (lifecycleListener != null) {
                        lifecycleListener.onApplicationStarted(activity);
                    }
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                Log.v(TAG, "onActivityStopped with activity: " + activity);
                lastEvent = LifecycleEvent.ON_STOP;

                --activitiesCount;
                // Only the step from one to zero reports the application stopped; pause and resume
                // never change the count.
                if (activitiesCount == 0 && lifecycleListener != null) {
                    lifecycleListener.onApplicationStopped(activity);
                }
            }
        });
    }

    @Override
    public void setOnLifecycleListener(OnLifecycleListener listener) {
        Log.v(TAG, "setOnLifecycleListener: " + listener);
        lifecycleListener = listener;

        sendMissedEvents();
    }
}
