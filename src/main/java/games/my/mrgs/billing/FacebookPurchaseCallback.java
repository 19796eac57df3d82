/*
 * Holds the billing, product and purchase that a daemon request concerns. When the request
 * finishes, it hands all three and the graph response to the billing's static consume handler.
 */
package games.my.mrgs.billing;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;

import games.my.mrgs.billing.internal.facebook.Product;
import games.my.mrgs.billing.internal.facebook.Purchase;

public final class FacebookPurchaseCallback implements DaemonRequest.Callback {
    public final FacebookCloudBilling billing;
    public final Product product;
    public final Purchase purchase;

    public FacebookPurchaseCallback(FacebookCloudBilling facebookCloudBilling, Product product, Purchase purchase) {
        this.billing = facebookCloudBilling;
        this.product = product;
        this.purchase = purchase;
    }

    @Override // com.facebook.gamingservices.cloudgaming.DaemonRequest.Callback
    public void onCompleted(GraphResponse response) {
        // The purchase captured at construction goes along, so the handler knows which purchase
        // this response belongs to.
        FacebookCloudBilling.onConsumeResponse(this.billing, this.product, this.purchase, response);
    }
}
