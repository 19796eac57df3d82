/*
 * Records integration-state flags and the AppsFlyer settings for the analytics module so the
 * shared diagnostic report can render them. The mutator methods flip individual flags as the
 * module moves forward. getIntegrationResult, getRecommendations and getSettingsInfo turn the
 * current state into text on demand. Nothing here clears a flag once it has been set.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

final class AnalyticsDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSAnalytics";

    private boolean isEnabled;
    private boolean isInitialized;
    private boolean isStartCalled;
    private boolean isForwardPaymentsEnabled;
    private boolean isForwardMetricsEnabled;
    private MRGSAppsFlyerParams params;

    private AnalyticsDiagnostic() {
    }

    public void forwardMetricsEnabled() {
        isForwardMetricsEnabled = true;
    }

    public void forwardPaymentsEnabled() {
        isForwardPaymentsEnabled = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        return "MRGSAnalytics{\n" +
                "\tisEnabled: " + isEnabled + "\n" +
                "\tisInitialized:: " + isInitialized + "\n" +
                "\tisStartCalled: " + isStartCalled + "\n" +
                "\tisForwardPaymentsEnabled: " + isForwardPaymentsEnabled + "\n" +
                "\tisForwardMetricsEnabled: " + isForwardMetricsEnabled + "\n" +
                "}";
    }

    @NonNull
    @Override
    public String getRecommendations() {
        // An empty string means there is no recommendation. The single hint is appended only when
        // no settings object was supplied.
        String result = "";
        if (params == null) {
            result += TAG + ": Module was added to the project, MRGSAppsFlyerParams is null. Maybe, did you forget to add settings for MRGSAnalytics module?\n";
        }
        return result;
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        // Falls back to a fixed placeholder so the report shows a readable marker instead of the
        // word null.
        return params != null ? params.toString() : "MRGSAppsFlyerParams:{ <empty> }";
    }

    public void initialized() {
        isInitialized = true;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setParams(MRGSAppsFlyerParams params) {
        this.params = params;
    }

    public void start() {
        isStartCalled = true;
    }

    @Override
    public boolean hasSettings() {
        // Returns true even when params is null; that case is reported by getRecommendations
        // instead.
        return true;
    }
}
