package games.my.mrgs.coppa;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.internal.CoppaIml;

/**
 * Public entry point of the COPPA consent flow. Callers get the single CoppaIml instance through
 * getInstance.
 */
public abstract class MRGSCOPPA {
    protected static final String TAG = "MRGSCOPPA";

    private static volatile MRGSCOPPA instance;

    @NonNull
    public static MRGSCOPPA getInstance() {
        MRGSCOPPA result = instance;
        if (result == null) {
            synchronized (MRGSCOPPA.class) {
                result = instance;
                if (result == null) {
                    instance = result = new CoppaIml();
                }
            }
        }
        return result;
    }

    /**
     * Credentials of the app at the backend; the flow refuses to start without them.
     */
    public abstract void setUp(@NonNull String appId, @NonNull String appSecret);

    public abstract void showCoppaFlowIfNeed(@NonNull Activity activity);

    public abstract void showCoppaFlowIfNeed(@NonNull Activity activity, OnShowResultCallback callback);

    public abstract void setOnShowResultListener(OnShowResultListener listener);

    @NonNull
    public abstract MRGSCOPPAParameters getParameters();

    /**
     * Outcome of showCoppaFlowIfNeed, on the main thread.
     */
    public interface OnShowResultListener {
        void onShowFailed(@NonNull MRGSError error);

        void onShowFinished(@NonNull MRGSCOPPAShowResult result);
    }

    /**
     * The same outcome as one call: exactly one of the two arguments is non-null.
     */
    public interface OnShowResultCallback {
        void onShowResult(MRGSCOPPAShowResult result, MRGSError error);
    }
}
