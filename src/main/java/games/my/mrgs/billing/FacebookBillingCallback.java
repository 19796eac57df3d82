/*
 * Reports billing initialization as complete to the billing's listener when a cloud-gaming daemon
 * request returns.
 */
package games.my.mrgs.billing;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;

public final class FacebookBillingCallback implements DaemonRequest.Callback {
    public final FacebookCloudBilling billing;

    public FacebookBillingCallback(FacebookCloudBilling facebookCloudBilling) {
        this.billing = facebookCloudBilling;
    }

    @Override // com.facebook.gamingservices.cloudgaming.DaemonRequest.Callback
    public final void onCompleted(GraphResponse response) {
        // The response is never inspected, so an error response still reports completion.
        this.billing.listener.onBillingInitComplete();
    }
}
