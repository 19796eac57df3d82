package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Outcome of MRGService#checkIntegration: a status and the report text.
 */
public interface MRGSIntegrationCheckResult {

    /**
     * SUCCESS when the check ran and found no problem (recommendations may still be given),
     * FAILED when it couldn't run or found problems.
     */
    enum Status {
        SUCCESS,
        FAILED
    }

    @NonNull
    Status getStatus();

    @NonNull
    String getCheckResult();
}
