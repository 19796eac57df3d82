/*
 * Records whether billing was enabled or a purchase was reported, and turns that into advice text.
 * Both flags can only change from false to true. getRecommendations returns the purchase-reporting
 * hint only while neither flag is set, and otherwise returns an empty string.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

public final class CoreDiagnostic extends DiagnosticInfo {

    private boolean isAddPurchaseCalled;
    private boolean isBillingEnabled;

    private CoreDiagnostic() {
        // do not allow instantiation
    }

    public void addPurchase() {
        isAddPurchaseCalled = true;
    }

    public void billingEnabled() {
        isBillingEnabled = true;
    }

    @Override
    public @NonNull String getIntegrationResult() {
        return "";
    }

    @Override
    public @NonNull String getRecommendations() {
        String recommendations = "";

        // Either signal alone is enough to suppress the hint.
        if (!isBillingEnabled && !isAddPurchaseCalled) {
            recommendations = recommendations + "If You are not using MRGS Billing API, please provide purchase info with method MRGSMetrics#addPurchase(MRGSPurchaseEvent).\n";
        }


        return recommendations;
    }

    private static final String TAG = "MRGService (core)";
}
