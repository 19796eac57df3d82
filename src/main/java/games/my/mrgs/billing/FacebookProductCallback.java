/*
 * Links an asynchronous daemon request to the billing and product it was made for. When the
 * request completes, this callback passes both, with the graph response, to the billing's static
 * owned-purchases handler.
 */
package games.my.mrgs.billing;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;

import games.my.mrgs.billing.internal.facebook.Product;

public final class FacebookProductCallback implements DaemonRequest.Callback {
    public final FacebookCloudBilling billing;
    /**
     * Captured at construction so the response can be matched to the product that was requested.
     */
    public final Product product;

    @Override // com.facebook.gamingservices.cloudgaming.DaemonRequest.Callback
    public void onCompleted(GraphResponse response) {
        FacebookCloudBilling.onOwnedPurchasesResponse(this.billing, this.product, response);
    }

    public FacebookProductCallback(FacebookCloudBilling facebookCloudBilling, Product product) {
        this.billing = facebookCloudBilling;
        this.product = product;
    }
}
