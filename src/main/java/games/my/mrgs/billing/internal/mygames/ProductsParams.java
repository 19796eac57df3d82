/*
 * Immutable request parameters for a product details query, built through a Builder that checks
 * them in build(). The SKU list and app id are required, while the auth token may be null.
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class ProductsParams {

    private final String myGamesAuthToken;
    @NonNull
    private final String appId;
    @NonNull
    private final List<String> skus;

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    public String getMyGamesAuthToken() {
        return myGamesAuthToken;
    }

    @NonNull
    public List<String> getSkus() {
        // Returns the list the builder copied, not a further copy.
        return skus;
    }

    private ProductsParams(@NonNull List<String> skus, @NonNull String appId, String myGamesAuthToken) {
        this.skus = skus;
        this.appId = appId;
        this.myGamesAuthToken = myGamesAuthToken;
    }

    public static class Builder {

        private List<String> skus;
        private String appId;
        private String myGamesAuthToken;

        @NonNull
        public ProductsParams build() {

            // An empty list passes; only a list that was never set is rejected.
            if (skus == null) {
                throw new IllegalArgumentException("Sku cannot be null");
            }

            if (appId == null || appId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }

            return new ProductsParams(skus, appId, myGamesAuthToken);
        }

        @NonNull
        public Builder setAppId(@NonNull String appId) {
            this.appId = appId;
            return this;
        }

        @NonNull
        public Builder setMyGameAuthToken(String myGamesAuthToken) {
            this.myGamesAuthToken = myGamesAuthToken;
            return this;
        }

        @NonNull
        public Builder setSkus(@NonNull List<String> productList) {
            // Copies the list, so later changes to the caller's list do not reach the built
            // params.
            skus = new ArrayList<>(productList);
            return this;
        }

        private Builder() {
        }
    }
}
