/*
 * Immutable revenue record created only through BuilderImpl. The builder constructor takes the
 * required transactionId, productId, price and currency. Setters add an optional title and
 * description. build() checks that the required strings are non-empty before copying every field
 * into RevenueImpl. The getters and toJson turn a null title or description into "", while
 * toString prints the raw fields.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSRevenue;

import org.json.JSONException;
import org.json.JSONObject;

public final class RevenueImpl extends MRGSRevenue {

    /**
     * JSON keys written by toJson; note that productId goes under "productId" and priceCurrency
     * under "currency".
     */
    private static final String J_TRANSACTION_ID = "transactionId";
    private static final String J_SKU = "productId";
    private static final String J_PRICE = "price";
    private static final String J_PRICE_CURRENCY = "currency";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";

    @NonNull
    private final String transactionId;
    @NonNull
    private final String productId;
    private final float price;
    @NonNull
    private final String priceCurrency;
    private final String title;
    private final String description;

    @NonNull
    @Override
    public String getDescription() {
        // Maps null to "" so the @NonNull contract holds even when the description was never set.
        return description == null ? "" : description;
    }

    @Override
    public float getPrice() {
        return price;
    }

    @NonNull
    @Override
    public String getPriceCurrency() {
        return priceCurrency;
    }

    @NonNull
    @Override
    public String getProductId() {
        return productId;
    }

    @NonNull
    @Override
    public String getTitle() {
        return title == null ? "" : title;
    }

    @NonNull
    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @NonNull
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(J_TRANSACTION_ID, transactionId);
        json.put(J_SKU, productId);
        // The float is widened to double for JSON, so 0.99f is written as 0.9900000095367432.
        json.put(J_PRICE, price);
        json.put(J_PRICE_CURRENCY, priceCurrency);
        json.put(J_TITLE, getTitle());
        json.put(J_DESCRIPTION, getDescription());
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSRevenue{" +
                "transactionId='" + transactionId + '\'' +
                ", productId='" + productId + '\'' +
                ", price='" + price + '\'' +
                ", priceCurrency='" + priceCurrency + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    /**
     * Private: instances come only from BuilderImpl.build().
     */
    private RevenueImpl(@NonNull BuilderImpl builder) {
        transactionId = builder.transactionId;
        productId = builder.productId;
        price = builder.price;
        priceCurrency = builder.priceCurrency;
        title = builder.title;
        description = builder.description;
    }

    /**
     * The required values are final and set once in the constructor; only the title and
     * description can change afterwards.
     */
    public static final class BuilderImpl implements Builder {

        private final String transactionId;

        private final String productId;

        private final float price;

        private final String priceCurrency;

        private String title;

        private String description;

        /**
         * The price is not checked. A null required string is accepted here but makes build()
         * throw NullPointerException at isEmpty.
         */
        public BuilderImpl(@NonNull String transactionId, @NonNull String productId, float price, @NonNull String priceCurrency) {
            this.transactionId = transactionId;
            this.productId = productId;
            this.price = price;
            this.priceCurrency = priceCurrency;
        }

        @NonNull
        @Override
        public Builder setDescription(@Nullable String description) {
            this.description = description;
            return this;
        }

        @NonNull
        @Override
        public MRGSRevenue build() {
            // Each failing check overwrites err, so only the last one is reported. With all three
            // fields empty, the message names priceCurrency.
            String err = null;
            if (transactionId.isEmpty()) {
                err = "transactionId is empty,this parameter is required";
            }
            if (productId.isEmpty()) {
                err = "productId is empty,this parameter is required";
            }
            if (priceCurrency.isEmpty()) {
                err = "priceCurrency is empty,this parameter is required";
            }

            if (err != null) {
                throw new IllegalArgumentException(err);
            }

            return new RevenueImpl(this);
        }

        @NonNull
        @Override
        public Builder setTitle(@Nullable String title) {
            this.title = title;
            return this;
        }
    }
}
