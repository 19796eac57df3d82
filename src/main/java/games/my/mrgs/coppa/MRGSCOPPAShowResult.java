package games.my.mrgs.coppa;

import androidx.annotation.NonNull;

/**
 * How the COPPA flow ended when it ended without an error.
 */
public interface MRGSCOPPAShowResult {

    int getCode();

    @NonNull
    String getDescription();

    @NonNull
    Reason getResultReason();

    /**
     * Sent between threads as its ordinal, so the order of the constants is fixed.
     */
    enum Reason {
        UNKNOWN(0, "The flow was shown and finished"),
        USER_OVERAGED(1, "The user is of age"),
        NO_AGREEMENT_UPDATES(2, "Parental consent was given and the agreement has not changed since"),
        AGREEMENT_ACCEPTED(3, "The agreement is accepted"),
        OUTSIDE_SCOPE_COPPA(4, "The user is outside the scope of COPPA");

        public final int code;
        @NonNull
        public final String description;

        Reason(int code, @NonNull String description) {
            this.code = code;
            this.description = description;
        }
    }
}
