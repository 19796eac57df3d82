/*
 * Immutable set of values needed to open the web checkout for one product, collected by a Builder
 * and read by MyGamesBillingActivity.launchBilling, which copies each into the activity's launch
 * extras. build() enforces the required fields and the payload size. Everything else, including
 * the auth token, device data, store title and AppsFlyer id, may stay null. A null or empty store
 * title makes the checkout toolbar show its default title.
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

public final class PurchaseParams {

    /**
     * Supplies the SKU and market link for the checkout, both read from the product JSON.
     */
    @NonNull
    private final Product product;
    @NonNull
    private final String userId;
    @NonNull
    private final String appId;
    private final String developerPayload;
    private final String myGamesAuthToken;
    private final String deviceId;
    private final String country;
    private final String language;
    private final String appVersionName;
    private final String appVersionCode;

    private final String storeTitle;

    private final String appsFlyerId;

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getAppsFlyerId() {
        return appsFlyerId;
    }

    public String getCountry() {
        return country;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLanguage() {
        return language;
    }

    public String getMyGamesAuthToken() {
        return myGamesAuthToken;
    }

    @NonNull
    public Product getProduct() {
        return product;
    }

    public String getStoreTitle() {
        return storeTitle;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    /**
     * Copies the builder fields one by one, so changing the builder after build() does not affect
     * this instance.
     */
    private PurchaseParams(@NonNull Builder builder) {
        product = builder.product;
        appId = builder.appId;
        userId = builder.userId;
        developerPayload = builder.developerPayload;
        myGamesAuthToken = builder.myGamesAuthToken;
        deviceId = builder.deviceId;
        country = builder.country;
        language = builder.language;
        appVersionName = builder.appVersionName;
        appVersionCode = builder.appVersionCode;
        storeTitle = builder.storeTitle;
        appsFlyerId = builder.appsFlyerId;
    }

    /**
     * Setters only store values and all checks wait until build(), so setters can be called in any
     * order and one builder can build several instances.
     */
    public static class Builder {

        private Product product;
        private String developerPayload;
        private String myGamesAuthToken;
        private String appId;
        private String userId;
        private String deviceId;
        private String country;
        private String language;
        private String appVersionName;
        private String appVersionCode;
        private String storeTitle;
        private String appsFlyerId;

        @NonNull
        public PurchaseParams build() {
            // Checks run in this order, so when several fields are wrong the product check is the
            // one reported.
            if (product == null) {
                throw new IllegalArgumentException("Product cannot be null.");
            }

            // Only null or zero length is rejected; an app id made of spaces passes.
            if (appId == null || appId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }

            if (userId == null || userId.length() == 0) {
                throw new IllegalArgumentException("UserId cannot be null or empty.");
            }

            // getBytes() uses the platform default charset, UTF-8 on Android, so the limit counts
            // bytes: 255 ASCII characters pass, while 100 characters of three bytes each make 300
            // and fail. A null payload skips the check.
            if (developerPayload != null && developerPayload.getBytes().length > 255) {
                throw new IllegalStateException("developerPayload length exceeded (MAX 255).");
            }

            return new PurchaseParams(this);
        }

        @NonNull
        public Builder setAppId(@NonNull String appId) {
            this.appId = appId;
            return this;
        }

        @NonNull
        public Builder setAppVersionCode(String appVersionCode) {
            this.appVersionCode = appVersionCode;
            return this;
        }

        @NonNull
        public Builder setAppVersionName(String appVersionName) {
            this.appVersionName = appVersionName;
            return this;
        }

        @NonNull
        public Builder setAppsFlyerId(String appsFlyerId) {
            this.appsFlyerId = appsFlyerId;
            return this;
        }

        @NonNull
        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        @NonNull
        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        @NonNull
        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @NonNull
        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        @NonNull
        public Builder setMyGameAuthToken(String myGamesAuthToken) {
            this.myGamesAuthToken = myGamesAuthToken;
            return this;
        }

        @NonNull
        public Builder setProduct(@NonNull Product product) {
            this.product = product;
            return this;
        }

        @NonNull
        public Builder setStoreTitle(String storeTitle) {
            this.storeTitle = storeTitle;
            return this;
        }

        /**
         * Required; build() rejects a null or empty user id.
         */
        @NonNull
        public Builder setUserId(@NonNull String userId) {
            this.userId = userId;
            return this;
        }

        private Builder() {
        }
    }
}
