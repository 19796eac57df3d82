package games.my.mrgs.analytics.internal.events;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MapUtils;

/**
 * The start of a subscription's free trial, read from the POST of its BankCheckReceipt request.
 */
public final class TrialEvent {
    @NonNull
    public final String sku;
    @NonNull
    public final String transactionId;

    private TrialEvent(@NonNull String sku, @NonNull String transactionId) {
        this.sku = sku;
        this.transactionId = transactionId;
    }

    /**
     * @throws IllegalArgumentException when the request has no sku
     */
    @NonNull
    public static TrialEvent newEvent(@NonNull MRGSMap post) {
        return new TrialEvent(SubscriptionEvent.sku(post), MapUtils.get(post, "transactionId", ""));
    }
}
