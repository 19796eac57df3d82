/*
 * Factories for the errors that end the COPPA flow. Each returns a new MRGSError with its own
 * fixed code, 0 through 3, which callers can match on together with DOMAIN.
 */
package games.my.mrgs.coppa;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * The errors that end the COPPA flow, in the "MRGSCOPPA" domain.
 */
public final class MRGSCOPPAException {
    public static final String DOMAIN = "MRGSCOPPA";

    /**
     * No instances are made; only the static factories are used.
     */
    private MRGSCOPPAException() {
    }

    @NonNull
    public static MRGSError activityNotFound() {
        return new MRGSError(DOMAIN, 0, "Activity cannot be null");
    }

    @NonNull
    public static MRGSError appIdNotSet() {
        return new MRGSError(DOMAIN, 1, "App id and secret are not set, call setUp first");
    }

    @NonNull
    public static MRGSError userClosed() {
        return new MRGSError(DOMAIN, 2, "The user closed the dialog");
    }

    @NonNull
    public static MRGSError unknownError() {
        return new MRGSError(DOMAIN, 3, "The page could not be shown");
    }
}
