/*
 * Receives the daemon's reply to the catalog request. It sends an error to
 * ProductCollector.onFailure and otherwise sends the JSON array, possibly null, to onSuccess.
 */
package games.my.mrgs.billing.internal.facebook;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;

public final class ProductCollectorCallback implements DaemonRequest.Callback {
    public final ProductCollector collector;

    public ProductCollectorCallback(ProductCollector collector) {
        this.collector = collector;
    }

    // Forwards the daemon's answer to the collector.
    @Override
    public void onCompleted(GraphResponse response) {
        if (response.getError() != null) {
            this.collector.onFailure(response.getError());
        } else {
            this.collector.onSuccess(response.getJSONArray());
        }
    }
}
