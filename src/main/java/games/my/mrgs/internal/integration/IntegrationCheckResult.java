/*
 * Holds a fixed status and result text for an integration check, exposed through the
 * MRGSIntegrationCheckResult interface. newInstance and the package-private constructor only store
 * the two values, which the getters and toString then return unchanged.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSIntegrationCheckResult;

public final class IntegrationCheckResult implements MRGSIntegrationCheckResult {

    @NonNull
    private final Status status;
    @NonNull
    private final String checkResult;
    
    /**
     * The fields are final, so the pair never changes after construction.
     */
    IntegrationCheckResult(@NonNull Status status, @NonNull String checkResult) {
        this.status = status;
        this.checkResult = checkResult;
    }

    @NonNull
    public static MRGSIntegrationCheckResult newInstance(@NonNull Status status, @NonNull String checkResult) {
        return new IntegrationCheckResult(status, checkResult);
    }

    @NonNull
    @Override
    public String getCheckResult() {
        return checkResult;
    }

    @NonNull
    @Override
    public Status getStatus() {
        return status;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSIntegrationCheckResult{" +
                "status=" + status +
                ", checkResult='" + checkResult + '\'' +
                '}';
    }
}
