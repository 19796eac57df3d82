package games.my.mrgs.billing;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;

import games.my.mrgs.billing.internal.facebook.Product;

/**
 * Hands the daemon's answer to a purchase to the billing, with the product being bought.
 */
public final class FacebookPurchaseListener implements DaemonRequest.Callback {
    public final FacebookCloudBilling billing;
    public final Product product;

    public FacebookPurchaseListener(FacebookCloudBilling facebookCloudBilling, Product product) {
        this.billing = facebookCloudBilling;
        this.product = product;
    }

    @Override // com.facebook.gamingservices.cloudgaming.DaemonRequest.Callback
    public void onCompleted(GraphResponse response) {
        this.billing.onPurchasesUpdated(this.product, response);
    }
}
