/*
 * Every class is loaded by name, so this adapter compiles without those classes and reports a
 * missing class or method as an exception caught in allow or prevent. Each call first resolves the
 * consent enum constant by name. It then wraps the constant in a CCPA instance through
 * MRGSReflection. Finally it passes that instance with the activity to the static
 * addDataUseConsent, looked up with Context and DataUseConsent as the parameter types.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

/**
 * Applies CCPA consent to the Chartboost SDK through reflection.
 */
class ChartboostPrivacyV8 extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.chartboost.sdk.Chartboost";
    private static final String DATA_USE_CONSENT_CLASS = "com.chartboost.sdk.Privacy.model.DataUseConsent";
    private static final String CCPA_CLASS = "com.chartboost.sdk.Privacy.model.CCPA";

    /**
     * The $ refers to the nested CCPA_CONSENT enum inside CCPA, the binary name that Class.forName
     * requires.
     */
    private static final String CONSENT_ENUM = "com.chartboost.sdk.Privacy.model.CCPA$CCPA_CONSENT";

    ChartboostPrivacyV8(@NonNull Activity activity) {
        super(activity);
    }

    private Object getDataUseConsentObject(Object enumInstance) throws ClassNotFoundException {
        // The constructor is looked up with the enum class as its only parameter type, and the
        // enum constant is its argument.
        return MRGSReflection.createInstance(CCPA_CLASS, new Class[]{Class.forName(CONSENT_ENUM)}, enumInstance).getOriginalInstance();
    }

    @SuppressWarnings("unchecked")
    private Object getOptInSaleEnum() throws ClassNotFoundException {
        // The raw Class cast is needed because the enum type is known only at run time. An absent
        // constant name makes valueOf throw, and the caller's catch logs it.
        return Enum.valueOf((Class) Class.forName(CONSENT_ENUM), "OPT_IN_SALE");
    }

    @SuppressWarnings("unchecked")
    private Object getOptOutSaleEnum() throws ClassNotFoundException {
        return Enum.valueOf((Class) Class.forName(CONSENT_ENUM), "OPT_OUT_SALE");
    }

    @Override
    public void allowShareData() {
        try {
            // A reflective lookup needs the declared parameter types to match the method exactly.
            // The CCPA object is passed where DataUseConsent is declared.
            final Class<?>[] classes = new Class[]{Context.class, Class.forName(DATA_USE_CONSENT_CLASS)};
            final Object dataUseConsent = getDataUseConsentObject(getOptInSaleEnum());
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "addDataUseConsent", classes, activity, dataUseConsent);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            final Class<?>[] classes = new Class[]{Context.class, Class.forName(DATA_USE_CONSENT_CLASS)};
            final Object dataUseConsent = getDataUseConsentObject(getOptOutSaleEnum());
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "addDataUseConsent", classes, activity, dataUseConsent);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    @Override
    @NonNull
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
