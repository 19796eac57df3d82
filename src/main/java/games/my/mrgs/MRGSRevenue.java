package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.RevenueImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Revenue data for custom purchase events, created through newBuilder.
 */
public abstract class MRGSRevenue {

    /**
     * Title and description are optional. Product ID, transaction ID, price and currency are fixed
     * when the builder is created.
     */
    public interface Builder {
        @NonNull
        MRGSRevenue build();

        @NonNull
        Builder setDescription(String description);

        @NonNull
        Builder setTitle(String title);
    }

    /**
     * Create new instance of MRGSRevenue.Builder Builder.
     *
     * @param productId       product identifier
     * @param transactionId   transaction identifier
     * @param price           product price
     * @param priceCurrency   product currency
     * @return the new MRGSRevenue.Builder instance
     */
    @NonNull
    public static Builder newBuilder(@NonNull String productId, @NonNull String transactionId,
                                     float price, @NonNull String priceCurrency) {

        return new RevenueImpl.BuilderImpl(transactionId, productId, price, priceCurrency);
    }

    public abstract float getPrice();
    @NonNull public abstract String getProductId();
    @NonNull public abstract String getPriceCurrency();
    @NonNull public abstract String getTransactionId();
    @NonNull public abstract String getDescription();
    @NonNull public abstract String getTitle();

    /**
     * May throw JSONException while building the object.
     */
    public abstract JSONObject toJson() throws JSONException;
}
