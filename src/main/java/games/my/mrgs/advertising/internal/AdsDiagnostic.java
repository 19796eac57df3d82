/*
 * Tracks whether advertising content was loaded and shown, and turns that into a report for the
 * integration check. loadContent and showContent only set their flags. getIntegrationResult prints
 * both flags with isEnabled fixed at true. getRecommendations returns advice when just one of the
 * two calls was seen.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.integration.DiagnosticInfo;

final class AdsDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSAdvertising";
    private boolean isLoadContentCalled;
    private boolean isShowContentCalled;

    private AdsDiagnostic() {
    }

    @Override
    @NonNull
    public String getIntegrationResult() {
        final StringBuilder sb = new StringBuilder();
        sb.append(TAG).append("{\n");
        sb.append("\tisEnabled: true").append("\n");
        sb.append("\tisLoadContentCalled: ").append(isLoadContentCalled).append("\n");
        sb.append("\tisShowContentCalled: ").append(isShowContentCalled).append("\n");
        sb.append('}');
        return sb.toString();
    }

    @Override
    @NonNull
    public String getRecommendations() {
        // Returns an empty string when both calls or neither were recorded. Load without show, for
        // example, yields only the second message.
        String result = "";
        if(isShowContentCalled && !isLoadContentCalled) {
            result += "Only show advertising method call detected. You should call load advertising method before show advertising method.\n";
        }
        if(isLoadContentCalled && !isShowContentCalled) {
            result += "Only load advertising method call was detected. You should call show method to display mrgs advertising.\n";
        }
        return result;
    }

    public void loadContent() {
        this.isLoadContentCalled = true;
    }

    public void showContent() {
        this.isShowContentCalled = true;
    }


}
