/*
 * Shared base for the SDK adapters. It holds the activity, the two privacy strings and the logging
 * helpers. isLibraryExists asks MRGSReflection whether the class named by getLibraryName is
 * present, and because it is final, subclasses affect it only through that name.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

abstract class BasePrivacy implements PrivacyLibrary {
    protected static final String OPT_IN = "1YN-";
    protected static final String OPT_OUT = "1YY-";

    @NonNull
    protected Activity activity;

    BasePrivacy(@NonNull Activity activity) {
        this.activity = activity;
    }

    @NonNull
    abstract String getLibraryName();

    @Override
    public final boolean isLibraryExists() {
        return MRGSReflection.isClassExists(getLibraryName());
    }

    /**
     * The value is true for an allow call and false for a prevent call; it only chooses the word
     * printed in the message.
     */
    protected void logFailedCall(boolean value, @NonNull Throwable e) {
        Log.v("MRGSGDPR", String.format(
                "<ERROR> Failed to %s CCPA sharing for SDK - %s cause: \n %s",
                value ? "Enabled" : "Disabled",
                getLibraryName(),
                e.getMessage()
        ));
    }

    protected void logSuccessCall(boolean value) {
        Log.v("MRGSGDPR", String.format(
                "<OK> %s CCPA sharing for SDK - %s",
                value ? "Enabled" : "Disabled",
                getLibraryName())
        );
    }
}
