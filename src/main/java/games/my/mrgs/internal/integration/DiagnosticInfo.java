package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

/**
 * What one part of the SDK reports to the integration check. Subclasses keep a private no-arg
 * constructor: MRGSIntegrationCheck#getDiagnosticInfo creates the one instance of each.
 */
public abstract class DiagnosticInfo {

    /**
     * The part's state, or "" when it has none to show.
     */
    @NonNull
    public abstract String getIntegrationResult();

    /**
     * Advice lines, each ending with "\n", or "".
     */
    @NonNull
    public abstract String getRecommendations();

    public boolean hasSettings() {
        return false;
    }

    @NonNull
    public String getSettingsInfo() {
        return "";
    }
}
