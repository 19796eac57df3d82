/*
 * Base for modules: it reports the SDK version and build, and its lifecycle callbacks are empty,
 * so a subclass overrides only the events it needs.
 */
package games.my.mrgs.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * A module of this SDK's version that hears the lifecycle events it overrides.
 */
public abstract class MRGSLifecycleModule implements MRGSModule, MRGSLifecycleListener {
    @Override
    public String getVersion() {
        return "6.8.1";
    }

    @Override
    public String getBuild() {
        // The build is returned as text, "11381".
        return String.valueOf(11381);
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
    }

    @Override
    public void onAppStop(@NonNull Activity activity) {
    }

    @Override
    public void onStart(@NonNull Activity activity) {
    }

    @Override
    public void onStop(@NonNull Activity activity) {
    }
}
