package games.my.mrgs.analytics.internal.events;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MapUtils;

/**
 * A validated subscription purchase, read from the POST of its BankCheckReceipt request
 * (transactionIdentifier, transactionId, product{price, priceCurrency, offerPrice{price}}).
 */
public final class SubscriptionEvent {
    @NonNull
    public final String sku;
    @NonNull
    public final String transactionId;
    @NonNull
    public final String currency;
    /**
     * 0 for a test purchase or one the server didn't accept; the offer price during an
     * introductory offer.
     */
    public final double revenue;

    private SubscriptionEvent(@NonNull String sku, @NonNull String transactionId, @NonNull String currency, double revenue) {
        this.sku = sku;
        this.transactionId = transactionId;
        this.currency = currency;
        this.revenue = revenue;
    }

    /**
     * @throws IllegalArgumentException when the request has no sku or no readable price
     */
    @NonNull
    public static SubscriptionEvent newEvent(@NonNull MRGSMap post, boolean isValid, boolean isIntroOffer, boolean isTest) {
        final MRGSMap product = MapUtils.get(post, "product", new MRGSMap());
        final MRGSMap offer = MapUtils.get(product, "offerPrice", new MRGSMap());
        final double price = toPrice(isIntroOffer ? offer.get("price") : product.get("price"));
        return new SubscriptionEvent(sku(post), MapUtils.get(post, "transactionId", ""),
                MapUtils.get(product, "priceCurrency", ""), isValid && !isTest ? price : 0);
    }

    @NonNull
    static String sku(@NonNull MRGSMap post) {
        final String sku = MapUtils.get(post, "transactionIdentifier", "");
        if (sku.isEmpty()) {
            throw new IllegalArgumentException("no product sku");
        }
        return sku;
    }

    private static double toPrice(Object price) {
        if (price instanceof Number) {
            return ((Number) price).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(price));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("no readable price: " + price);
        }
    }
}
