/*
 * Records which billing entry points the app has called, plus the Samsung billing params, and
 * turns that state into diagnostic text. The text covers an integration summary, the settings and
 * a recommendation for each entry point not yet used. The call-tracking methods only set flags, so
 * the reports reflect whatever calls happened before they are read.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.billing.MRGSSamsungBillingParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class BillingDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSBilling";
    /**
     * These flags only go from false to true; nothing here resets them.
     */
    private boolean isBuyProductCalled;
    private boolean isLoadProductsCalled;
    private boolean isRestoreTransactionsCalled;
    private MRGSSamsungBillingParams params;

    private BillingDiagnostic() {
    }

    public void loadProducts() {
        this.isLoadProductsCalled = true;
    }

    public void buyProduct() {
        this.isBuyProductCalled = true;
    }

    public void restoreTransactions() {
        this.isRestoreTransactionsCalled = true;
    }

    public void setParams(MRGSSamsungBillingParams params) {
        this.params = params;
    }

    @Override // games.my.mrgs.internal.integration.DiagnosticInfo
    public boolean hasSettings() {
        return this.params != null;
    }

    @Override // games.my.mrgs.internal.integration.DiagnosticInfo
    @NonNull
    public String getIntegrationResult() {
        // isEnabled is always reported as true; only the three call flags vary.
        return "MRGSBilling{\n\tisEnabled: true\n\tisLoadProductsCalled: " + this.isLoadProductsCalled + "\n\tisBuyProductCalled: " + this.isBuyProductCalled + "\n\tisRestoreTransactionsCalled: " + this.isRestoreTransactionsCalled + "\n}";
    }

    @Override // games.my.mrgs.internal.integration.DiagnosticInfo
    @NonNull
    public String getRecommendations() {
        // Each missing call adds one line. For example, with only loadProducts called, the result
        // holds the buy hint and the restore hint, two lines.
        String str = "";
        if (!this.isLoadProductsCalled) {
            str = str + "If You are using MRGS Billing API, please call requestProductsInfo() method to load information about bank products.\n";
        }
        if (!this.isBuyProductCalled) {
            str = str + "If You are using MRGS Billing API, please call buyItem (or purchaseProduct() in Unity) method to make a purchase.\n";
        }
        // Returning early here skips only the restore hint and keeps any lines already collected.
        if (this.isRestoreTransactionsCalled) {
            return str;
        }
        return str + "If You are using MRGS Billing API, please call restoreTransaction (or restorePurchase in Unity) method to restore uncompleted billing transactions on application start.\n";
    }

    @Override // games.my.mrgs.internal.integration.DiagnosticInfo
    @NonNull
    public String getSettingsInfo() {
        // Without params the settings text is empty, which matches hasSettings returning false.
        if (this.params != null) {
            return this.params.toString();
        }
        return "";
    }
}
