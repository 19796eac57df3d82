package games.my.mrgs.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Application and activity lifecycle events, as MRGSModulesManager forwards them to modules.
 */
public interface MRGSLifecycleListener {
    void onAppStart(@NonNull Activity activity);

    void onAppStop(@NonNull Activity activity);

    void onStart(@NonNull Activity activity);

    void onStop(@NonNull Activity activity);
}
