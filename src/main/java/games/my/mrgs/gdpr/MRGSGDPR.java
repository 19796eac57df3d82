package games.my.mrgs.gdpr;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.gdpr.internal.MRGSGDPRImpl;

import java.util.List;

/**
 * Public entry point of the module. Callers get the single MRGSGDPRImpl instance through
 * getInstance, and all methods below are implemented there.
 */
public abstract class MRGSGDPR {

    /**
     * Volatile so a thread that sees a non-null reference also sees a fully constructed instance.
     */
    private volatile static MRGSGDPR instance;

    /**
     * Double-checked locking: the first check skips the lock once the instance exists. The check
     * inside the lock stops two threads from both creating one.
     */
    public static @NonNull MRGSGDPR getInstance() {
        // A local copy means the volatile field is read only once on the fast path.
        MRGSGDPR localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSGDPR.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // The instance is created lazily on the first call and then reused for every
                    // later call.
                    instance = localInstance = new MRGSGDPRImpl();
                }
            }
        }
        return localInstance;
    }

    public abstract int getAgreementTime(Context ctx);

    public abstract int getAgreedVersion(Context context);

    public abstract void withAdvertising(boolean val);

    public abstract void resetModule(@NonNull Context context);

    public abstract void openLinkInWebView(@NonNull Context context, String title, @NonNull String link);

    public abstract void onlyEU(final boolean theVal);

    /**
     * Sets MRGSGDPR delegate to receive callbacks
     */
    public abstract void setDelegate(MRGSGDPRDelegate theDelegate);

    /**
     * Set the background color of GDPR popup using RGB(A) in float with range [0.0, 1.0].
     *
     * @param r Value of red component of color
     * @param g Value of green component of color
     * @param b Value of blue component of color
     * @param a Value of alpha component (transparency) of color
     */
    public abstract void setBackgroundColor(float r, float g, float b, float a);

    /**
     * Set the background color of GDPR popup using RGB(A) in float with range [0.0, 1.0].
     * Full opacity will be set for that color.
     *
     * @param r Value of red component of color
     * @param g Value of green component of color
     * @param b Value of blue component of color
     */
    public abstract void setBackgroundColor(float r, float g, float b);

    /**
     * Set the background color of GDPR popup using RGB(A) in int from 0 to 255.
     *
     * @param r Value of red component of color
     * @param g Value of green component of color
     * @param b Value of blue component of color
     */
    public abstract void setBackgroundColor(int r, int g, int b);

    /**
     * Sets the language which should be used by GDPR agreement despite current default system language.
     * You need pass two-letters language code. Like `ru` for Russian lang, `en` for English, etc.
     *
     * @param language can be `null` for default behaviour.
     */
    public abstract void setLocalizationLanguage(String language);

    /**
     * Gets the array of language codes which supported by MRGSGDPR module
     */
    public abstract List<String> getSupportedLocalizations(Context context);

    /**
     * Check whether user located on EU
     */
    public abstract void checkIfUserGetsUnderGDPR(Activity activity, String appId, final MRGSGDPRAsyncStatus theStatus);

    public abstract boolean shouldShowCCPAButton(@NonNull Activity activity);

    public abstract int getCurrentCCPAUserPreference(@NonNull Activity activity);

    public abstract void setUserChangedCCPAPreferences(@NonNull Activity activity, int ccpaStatus);

    public abstract void setUserHasAcceptedAgreement(Context context, boolean advertising, boolean withCCPA, String appId);

    public abstract void showDefaultAgreementAtActivity(Activity topCtx, String appId);

    /**
     * Check whether user located on EU and need to display GDPR layout
     */
    public abstract void shouldShowGDPR(Activity topCtx, String appId, boolean checkUserAccepted, final MRGSGDPRAsyncStatus theStatus);

    public abstract void showAgreementAtActivity(@NonNull Activity activity, @NonNull String appId, @NonNull String filePath);

    public abstract void enableAutomaticCOPPAFlow(@NonNull String appId, @NonNull String appKey);

    public abstract void setUseWebViewForExternalLinks(boolean shouldUseWebView);

    /**
     * Callback for the asynchronous checks. Its flag tells whether the agreement needs to be
     * shown.
     */
    public interface MRGSGDPRAsyncStatus {
        /**
         * Fired as result of `checkIfUserGetsUnderGDPR:` and `shouldShowGDPR:shouldReask:asyncCallback:` calls.
         * Gives results of agreement tests - shows needed agreement or dismiss as unneeded.
         */
        void onAsyncStatus(boolean isNeeded);
    }

    /**
     * GDPR module delegate
     */
    public interface MRGSGDPRDelegate {
        /**
         * That delegate method return result of GDPR popup activity if popup should be shown.
         * default result is `true` - if user accepted GDPR agreement or that user does not located in EU.
         */
        void userHasAcceptedGDPR(boolean hasAccepted);

        /**
         * This callback will be fired if agreement window could not be shown
         */
        void errorShowingAgreement();
    }
}
