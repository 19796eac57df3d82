/*
 * Hands the user's CCPA choice to a fixed list of SDK adapters built once from the activity. Each
 * call walks the list in order and skips any adapter whose SDK isn't present, so an absent SDK is
 * never called. For Chartboost, one of two adapters is chosen at construction, depending on
 * whether the version 9 class exists.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

import java.util.Arrays;
import java.util.List;

/**
 * Hands the user's CCPA choice to every third-party SDK that is in the app.
 */
public final class PrivacyMediator {
    /**
     * Only Chartboost 9 has this class; older versions are reached by reflection (ChartboostPrivacyV8).
     */
    private static final String CHARTBOOST_V9_CLASS = "com.chartboost.sdk.privacy.model.CCPA";

    /**
     * Arrays.asList gives a fixed-size list, so adapters can only be chosen in the constructor.
     */
    @NonNull
    private final List<PrivacyLibrary> libraries;

    public PrivacyMediator(@NonNull Activity activity) {
        libraries = Arrays.asList(
                new AdMobilePrivacy(activity),
                new AppLovinPrivacy(activity),
                new AppsFlyerPrivacy(activity),
                MRGSReflection.isClassExists(CHARTBOOST_V9_CLASS) ? new ChartboostPrivacyV9(activity) : new ChartboostPrivacyV8(activity),
                new FacebookPrivacy(activity),
                new FirebaseAnalyticsPrivacy(activity),
                new FlurryPrivacy(activity),
                new FyberPrivacy(activity),
                new IronSourcePrivacy(activity));
    }

    public void allowShareData() {
        for (PrivacyLibrary library : libraries) {
            // Presence is tested again on every call, not cached from construction.
            if (library.isLibraryExists()) {
                library.allowShareData();
            }
        }
    }

    public void preventShareData() {
        for (PrivacyLibrary library : libraries) {
            if (library.isLibraryExists()) {
                library.preventShareData();
            }
        }
    }
}
