package games.my.mrgs.billing.internal.google;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Queries the owned purchases of each type in turn and hands over all of them once. A type whose
 * query fails is logged and adds nothing, so the callback always comes.
 */
public final class OwnedPurchasesCollector {
    private final BillingClient client;
    private final Queue<String> types;
    private final List<Purchase> purchases = new ArrayList<>();

    private OwnedPurchasesCollector(@NonNull BillingClient client, @NonNull List<String> types) {
        this.client = client;
        this.types = new LinkedList<>(types);
    }

    @NonNull
    public static OwnedPurchasesCollector newInstance(@NonNull BillingClient client, @NonNull List<String> types) {
        return new OwnedPurchasesCollector(client, types);
    }

    public void collect(@NonNull final Consumer<List<Purchase>> callback) {
        final String type = types.poll();
        if (type == null) {
            callback.accept(purchases);
            return;
        }
        client.queryPurchasesAsync(type, (billingResult, list) -> {
            if (billingResult.getResponseCode() == 0 && list != null) {
                purchases.addAll(list);
            } else {
                MRGSLog.error("OwnedPurchasesCollector: queryPurchases(" + type + ") failed: " + billingResult);
            }
            collect(callback);
        });
    }
}
