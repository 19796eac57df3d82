/*
 * Static facade that forwards each tracking call unchanged to the Tracker singleton, so all
 * tracking state and behaviour live in Tracker.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Public entry point for tracking events, ad revenue and profiles.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public final class MRGSTracker {
    // Private so the class is used only through its static methods.
    private MRGSTracker() {
    }

    public static void flush() {
        Tracker.getInstance().flush();
    }

    // The map is handed over as is; whether it is copied and how it combines with per-event
    // parameters is up to Tracker.
    public static void setDefaultEventParameters(@NonNull Map<String, Object> params) {
        Tracker.getInstance().setDefaultEventParameters(params);
    }

    public static void trackAdRevenue(@NonNull String adPlatform, @NonNull String adSource, double adRevenue, @NonNull String currency) {
        // The argument order changes here: Tracker takes currency before adRevenue. This overload
        // passes null for the custom parameters.
        Tracker.getInstance().trackAdRevenue(adPlatform, adSource, currency, adRevenue, null);
    }

    public static void trackAdRevenue(@NonNull String adPlatform, @NonNull String adSource, double adRevenue, @NonNull String currency, @Nullable Map<String, String> customParams) {
        Tracker.getInstance().trackAdRevenue(adPlatform, adSource, currency, adRevenue, customParams);
    }

    @Deprecated
    public static void trackEvent(@NonNull MRGSTrackerEvent event) {
        Tracker.getInstance().trackEvent(event);
    }

    // The eventParams map may be null; it is forwarded to Tracker without any check.
    public static void trackEvent(@NonNull String eventName, @Nullable Map<String, Object> eventParams) {
        Tracker.getInstance().trackEvent(eventName, eventParams);
    }

    public static void trackProfile(@NonNull MRGSTrackerProfile profile) {
        Tracker.getInstance().trackProfile(profile);
    }

    @Deprecated
    public static void trackUserProfile(@NonNull MRGSTrackerUserProfile profile) {
        Tracker.getInstance().trackUserProfile(profile);
    }
}
