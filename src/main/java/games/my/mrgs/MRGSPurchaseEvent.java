/*
 * Turns raw store purchase payloads into server receipt-check requests. Callers pick a store
 * through one of the static factories, which keep the JSON strings exactly as given. Nothing is
 * parsed until toRequest runs. It first rejects empty inputs with IllegalArgumentException, then
 * copies product and transaction fields from the parsed maps into a BankCheckReceipt. The current
 * user id is read from MRGSUsers at that moment, so it belongs to whoever is current when the
 * request is built. Events made through custom carry an MRGSRevenue and cannot become a request at
 * all.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * Base class for purchase events. Provides user's ID lazily.
 */
public abstract class MRGSPurchaseEvent {

    /**
     * Each store event checks its strings first and throws IllegalArgumentException when one is
     * empty; the custom event throws on every call.
     */
    @NonNull
    abstract MRGSRequest toRequest() throws IllegalArgumentException;

    /**
     * The factories only store their arguments, so a malformed or empty payload is reported when
     * toRequest runs, not here.
     */
    @NonNull
    public static MRGSPurchaseEvent google(@NonNull String skuDetails, @NonNull String purchaseData, @NonNull String dataSignature) {
        return new GooglePurchaseEvent(skuDetails, purchaseData, dataSignature);
    }

    @NonNull
    public static MRGSPurchaseEvent amazon(@NonNull String productJson, @NonNull String receiptJson, @NonNull String userDataJson) {
        return new AmazonPurchaseEvent(productJson, receiptJson, userDataJson);
    }

    @NonNull
    public static MRGSPurchaseEvent samsung(@NonNull String productVoJson, @NonNull String purchaseVoJson) {
        return new SamsungPurchaseEvent(productVoJson, purchaseVoJson);
    }

    @NonNull
    public static MRGSPurchaseEvent huawei(@NonNull String inAppPurchaseDataJson, @NonNull String inAppSignature) {
        // Delegates with a null carrier id, which toRequest leaves unset in the same way as an
        // empty one.
        return huawei(inAppPurchaseDataJson, inAppSignature, null);
    }

    @NonNull
    public static MRGSPurchaseEvent huawei(@NonNull String inAppPurchaseDataJson,
                                           @NonNull String inAppSignature,
                                           String carrierId) {
        return new HuaweiPurchaseEvent(inAppPurchaseDataJson, inAppSignature, carrierId);
    }

    /**
     * Creating an event with custom revenue data.
     * Custom data object must contain all necessary fields (productId, price, transactionId and priceCurrency).
     *
     * @param revenue Custom revenue data type with all required fields.
     * @return Purchase event with custom data.
     */
    @NonNull
    public static MRGSPurchaseEvent custom(@NonNull MRGSRevenue revenue) {
        return new CustomPurchaseEvent(revenue);
    }

    /**
     * Store tag copied into each request's billing field; each subclass constructor fixes it to
     * its own constant.
     */
    protected final String billing;
    /**
     * Passed as the first BankCheckReceipt argument; every factory here creates events with it set
     * to true.
     */
    protected final boolean statOnly;

    /**
     * Returning a user ID.
     *
     * @return user's ID.
     */
    protected final String getUserId() {
        // Resolved on each call rather than at construction, so toRequest uses the user current at
        // that time; with no current user the id becomes the empty string.
        return MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
    }

    /**
     * Private, so only the classes nested in this one can extend it, which keeps the set of event
     * kinds limited to those the factories create.
     */
    private MRGSPurchaseEvent(@NonNull String billing, boolean statOnly) {
        this.billing = billing;
        this.statOnly = statOnly;
    }


    /**
     * Generic purchase data.
     * <p>
     * Cannot be converted to a request.
     */
    static class CustomPurchaseEvent extends MRGSPurchaseEvent {
        private static final String BILLING_CUSTOM = "custom";

        @NonNull
        private final MRGSRevenue revenue;

        @NonNull
        public MRGSRevenue getRevenue() {
            return revenue;
        }

        @Override
        @NonNull
        MRGSRequest toRequest() {
            // Throws on every call, so a custom event gives out its data only through getRevenue.
            throw new IllegalArgumentException("CustomPurchaseEvent can't converted to MRGSRequest.");
        }

        private CustomPurchaseEvent(@NonNull MRGSRevenue revenue) {
            super(BILLING_CUSTOM, true);
            this.revenue = revenue;
        }
    }

    /**
     * Google Purchase data.
     */
    static class GooglePurchaseEvent extends MRGSPurchaseEvent {
        private static final String BILLING_GOOGLE = "google";

        // SKU details keys
        private static final String J_PRODUCT_ID = "productId";
        private static final String J_TYPE = "type";
        private static final String J_PRICE = "price";
        private static final String J_TITLE = "title";
        private static final String J_DESCRIPTION = "description";

        // Purchase data keys
        private static final String J_DATA = "data";
        private static final String J_QUANTITY = "quantity";
        private static final String J_SIGNATURE = "signature";

        /**
         * Kept exactly as supplied; skuDetails and purchaseData are parsed as JSON in toRequest,
         * and purchaseData is also embedded as raw text in the receipt.
         */
        final String skuDetails;
        final String purchaseData;
        final String dataSignature;

        /**
         * Runs before any parsing, so an empty or null input fails with a message naming that
         * field.
         */
        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(skuDetails)) {
                throw new IllegalArgumentException("skuDetails - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(purchaseData)) {
                throw new IllegalArgumentException("purchaseData - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(dataSignature)) {
                throw new IllegalArgumentException("dataSignature - cannot be null or empty");
            }
        }

        /**
         * Empty when the SKU JSON has no price_currency_code, which makes toRequest fall back to
         * the formatted price text.
         */
        private Optional<String> getCurrency(MRGSMap productJson) {
            Object currency = productJson.get("price_currency_code");
            if (currency != null) {
                return Optional.of((String) currency);
            } else {
                return Optional.empty();
            }
        }

        private Optional<Double> getPriceDouble(MRGSMap productJson) {
            Object price = productJson.get("price_amount_micros");
            if (price != null) {
                String priceStr = price.toString();
                // The value is in micros: 1990000 times 0.000001 gives 1.99. Going through
                // toString and parseDouble accepts the value whether the map holds it as a number
                // or as text.
                return Optional.of(Double.parseDouble(priceStr) * 0.000001d);
            } else {
                return Optional.empty();
            }
        }

        /**
         * Chooses the transaction id one of three ways: a new unique id plus the Unix time for the
         * two test product ids, the orderId when the purchase JSON has one, otherwise an MD5 hash
         * of the purchase fields.
         */
        private String getTransactionId(String productId, MRGSMap purchaseJson) {
            // Debug transaction
            if ("android.test.purchased".equals(productId) || "android.test.reward".equals(productId)) {
                // Test products get a newly generated id on each call, not one derived from the
                // purchase data.
                return MRGS.generateUniqueId() + MRGS.timeUnix();
            }
            String transactionId;
            // Without orderId the id is a hash of the purchase fields
            if (!purchaseJson.containsKey("orderId")) {
                // The leading empty string makes + join the three values as text, so the same
                // productId, purchaseTime and purchaseToken hash to the same id every time.
                String tmp = "" + purchaseJson.get("productId") + purchaseJson.get("purchaseTime") + purchaseJson.get("purchaseToken");
                transactionId = MRGS.md5(tmp);
            } else {
                transactionId = purchaseJson.valueForKey("orderId").toString();
            }
            return transactionId;
        }

        @NonNull
        @Override
        MRGSRequest toRequest() throws IllegalArgumentException {
            checkPreconditions();
            // Both JSON strings are parsed only after the checks above pass.
            final MRGSMap purchaseJson = MRGSJson.mapWithString(purchaseData);
            final MRGSMap productJson = MRGSJson.mapWithString(skuDetails);

            // Missing SKU fields become empty strings rather than null.
            final String productId = (String) productJson.get("productId", "");
            final String productTitle = (String) productJson.get("title", "");
            final String productDescription = (String) productJson.get("description", "");
            final String productType = (String) productJson.get("type", "");
            // The SKU's productId decides whether this is a test product, but the id itself comes
            // from the purchase JSON.
            final String transactionId = getTransactionId(productId, purchaseJson);
            final Optional<Double> priceDouble = getPriceDouble(productJson);
            final Optional<String> priceCurrency = getCurrency(productJson);
            final String priceStr = (String) productJson.get("price", "");
            // The receipt is a JSON object that holds the signature and the purchaseData string
            // under data, so the signed purchase text goes out as given.
            final String receiptJson = MRGSJson.stringWithMap(new MRGSMap()
                    .addObject(J_SIGNATURE, dataSignature)
                    .addObject(J_DATA, purchaseData));
            // Defaults to 1 when the purchase JSON has no quantity entry.
            final Integer quantity = (Integer) purchaseJson.get(J_QUANTITY, Integer.valueOf(1));

            final MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly, true);
            request.setProductSku(productId);
            request.setProductDescription(productDescription);
            request.setProductTitle(productTitle);
            request.setProductType(productType);
            request.setUserId(getUserId());
            request.setTransactionId(transactionId);
            request.setTransactionReceipt(receiptJson);
            request.setBilling(billing);
            request.setQuantity(quantity);
            // The three raw strings are passed on unparsed, alongside the fields extracted above.
            request.setGooglePurchaseInfo(skuDetails, purchaseData, dataSignature);

            // Uses the numeric price with its currency code when both exist; if either is missing
            // it falls back to the formatted price text, which is itself empty when absent.
            if (priceDouble.isPresent() && priceCurrency.isPresent()) {
                request.setPrice(priceDouble.get(), priceCurrency.get());
            } else {
                request.setPrice(priceStr);
            }
            return request;
        }

        private GooglePurchaseEvent(@NonNull String skuDetails, @NonNull String purchaseData, @NonNull String dataSignature) {
            super(BILLING_GOOGLE, true);
            this.skuDetails = skuDetails;
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
        }
    }

    /**
     * Amazon Purchase data.
     */
    static class AmazonPurchaseEvent extends MRGSPurchaseEvent {
        private static final String J_SKU = "sku";
        private static final String J_DESCRIPTION = "description";
        private static final String J_PRICE = "price";
        private static final String J_TITLE = "title";
        private static final String J_PRODUCT_TYPE = "productType";
        private static final String J_RECEIPT_ID = "receiptId";
        private static final String J_USER_ID = "userId";

        private static final String BILLING_AMAZON = "amazon";

        /**
         * Product, receipt and user data arrive as three separate JSON strings, and toRequest
         * parses each one on its own.
         */
        private final String productJson;
        private final String receiptJson;
        private final String userDataJson;

        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(productJson)) {
                throw new IllegalArgumentException("productJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(receiptJson)) {
                throw new IllegalArgumentException("receiptJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(userDataJson)) {
                throw new IllegalArgumentException("userDataJson - cannot be null or empty");
            }
        }

        @NonNull
        @Override
        MRGSRequest toRequest() throws IllegalArgumentException {
            checkPreconditions();

            // Unlike the Google event, no receipt body or numeric price is set; the price is only
            // the product's price text.
            final MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly, true);
            request.setBilling(billing);

            final MRGSMap productJson = MRGSJson.mapWithString(this.productJson);
            request.setProductSku((String) productJson.get(J_SKU, ""));
            request.setProductType((String) productJson.get(J_PRODUCT_TYPE, ""));
            request.setProductTitle((String) productJson.get(J_TITLE, ""));
            request.setProductDescription((String) productJson.get(J_DESCRIPTION, ""));
            request.setPrice((String) productJson.get(J_PRICE, ""));

            final MRGSMap receiptJson = MRGSJson.mapWithString(this.receiptJson);
            // The store's receiptId serves as the transaction id.
            request.setTransactionId((String) receiptJson.get(J_RECEIPT_ID, ""));

            final MRGSMap userDataJson = MRGSJson.mapWithString(this.userDataJson);
            // The user id is this SDK's current user, while the store account's userId from
            // userDataJson goes into the transaction user field.
            request.setUserId(getUserId());
            request.setTransactionUser((String) userDataJson.get(J_USER_ID, ""));

            return request;
        }

        private AmazonPurchaseEvent(@NonNull String productJson, @NonNull String receiptJson, @NonNull String userDataJson) {
            super(BILLING_AMAZON, true);
            this.productJson = productJson;
            this.receiptJson = receiptJson;
            this.userDataJson = userDataJson;
        }
    }

    /**
     * Samsung Purchase data.
     */
    static class SamsungPurchaseEvent extends MRGSPurchaseEvent {
        private static final String BILLING_SAMSUNG = "samsung";

        private static final String J_SKU = "mItemId";
        private static final String J_TYPE = "mType";
        private static final String J_TITLE = "mItemName";
        private static final String J_DESCRIPTION = "mItemDesc";

        private static final String J_PRICE = "mItemPrice";
        private static final String J_PRICE_STRING = "mItemPriceString";
        private static final String J_CURRENCY_CODE = "mCurrencyCode";

        private static final String J_PAYMENT_ID = "mPaymentId";
        private static final String J_PURCHASE_ID = "mPurchaseId";
        private static final String J_VERIFY_URL = "mVerifyUrl";

        /**
         * Product and purchase value objects as JSON strings, both required to be non-empty.
         */
        final String productVoJson;
        final String purchaseVoJson;

        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(productVoJson)) {
                throw new IllegalArgumentException("productVoJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(purchaseVoJson)) {
                throw new IllegalArgumentException("purchaseVoJson - cannot be null or empty");
            }
        }

        private Optional<String> getCurrency(MRGSMap productVoJson) {
            Object currency = productVoJson.get(J_CURRENCY_CODE);
            if (currency != null) {
                return Optional.of((String) currency);
            } else {
                return Optional.empty();
            }
        }

        private Optional<Double> getPrice(MRGSMap productVoJson) {
            Object price = productVoJson.get(J_PRICE);
            if (price != null) {
                // The cast requires mItemPrice to be held as a Double in the parsed map.
                return Optional.of((Double) price);
            } else {
                return Optional.empty();
            }
        }

        private Optional<String> getPriceMicros(MRGSMap productVoJson) {
            Object price = productVoJson.get(J_PRICE);
            if (price != null) {
                // Converts the decimal price to whole micros: 1.99 times 1000000 is 1990000, and
                // Math.round absorbs the small binary error of the product.
                return Optional.of(String.valueOf(Math.round(1000_000 * ((Double) price))));
            } else {
                return Optional.empty();
            }
        }

        @NonNull
        @Override
        MRGSRequest toRequest() throws IllegalArgumentException {
            checkPreconditions();

            final MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly, true);
            request.setBilling(billing);
            request.setUserId(getUserId());

            final MRGSMap productVoJson = MRGSJson.mapWithString(this.productVoJson);
            String productId = (String) productVoJson.get(J_SKU, "");
            request.setProductSku(productId);
            String productType = (String) productVoJson.get(J_TYPE, "");
            request.setProductType(productType);
            request.setProductTitle((String) productVoJson.get(J_TITLE, ""));
            request.setProductDescription((String) productVoJson.get(J_DESCRIPTION, ""));

            Optional<Double> price = getPrice(productVoJson);
            Optional<String> currency = getCurrency(productVoJson);
            // The same choice as the Google event: the numeric price with its currency when both
            // exist, otherwise mItemPriceString.
            if (price.isPresent() && currency.isPresent()) {
                request.setPrice(price.get(), currency.get());
            } else {
                request.setPrice((String) productVoJson.get(J_PRICE_STRING, ""));
            }

            final MRGSMap purchaseVoJson = MRGSJson.mapWithString(this.purchaseVoJson);
            // mPaymentId becomes the transaction id and mPurchaseId becomes the receipt.
            String transactionId = (String) purchaseVoJson.get(J_PAYMENT_ID, "");
            String transactionReceipt = (String) purchaseVoJson.get(J_PURCHASE_ID, "");
            request.setTransactionId(transactionId);
            request.setTransactionReceipt(transactionReceipt);

            final String verifyUrl = (String) purchaseVoJson.get(J_VERIFY_URL, "");
            // An empty or absent mVerifyUrl leaves the request's verify URL unset.
            if (verifyUrl != null && verifyUrl.length() > 0) {
                request.setVerifyUrl(verifyUrl);
            }

            // A missing price is sent as micros 0 and a missing currency as empty text, so this
            // call gets a value for every argument.
            String priceMicros = getPriceMicros(productVoJson).orElse("0");
            String priceCurrencyCode = currency.orElse("");
            request.setSamsungPurchaseInfo(productId, transactionId, productType, priceMicros, priceCurrencyCode);

            return request;
        }

        private SamsungPurchaseEvent(@NonNull String productVoJson, @NonNull String purchaseVoJson) {
            super(BILLING_SAMSUNG, true);
            this.productVoJson = productVoJson;
            this.purchaseVoJson = purchaseVoJson;
        }
    }

    /**
     * Huawei purchase data.
     */
    static class HuaweiPurchaseEvent extends MRGSPurchaseEvent {
        private static final String BILLING_HUAWEI = "huawei";
        private static final String J_PRODUCT_ID = "productId";
        private static final String J_TYPE = "kind";
        private static final String J_PRODUCT_NAME = "productName";
        private static final String J_PRICE = "price";
        private static final String J_CURRENCY = "currency";
        private static final String J_ORDER_ID = "orderId";
        private static final String J_DATA = "data";
        private static final String J_SIGNATURE = "signature";

        /**
         * The raw purchase JSON and its signature are required; carrierId may be null.
         */
        final String inAppPurchaseDataJson;
        final String inAppSignature;
        final String carrierId;

        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(inAppPurchaseDataJson)) {
                throw new IllegalArgumentException("inAppPurchaseDataJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(inAppSignature)) {
                throw new IllegalArgumentException("inAppSignature - cannot be null or empty");
            }
        }

        private Optional<Double> getPriceDouble(@NonNull MRGSMap purchaseJson) {
            Object price = purchaseJson.get(J_PRICE);
            if (price != null) {
                // Reads price as a count of hundredths: 199 times 0.01 gives 1.99.
                return Optional.of(Double.parseDouble(price.toString()) * (0.01));
            } else {
                return Optional.empty();
            }
        }

        private Optional<Integer> getPriceMicros(@NonNull MRGSMap purchaseJson) {
            Object price = purchaseJson.get(J_PRICE);
            if (price != null) {
                // Converts the same hundredths to micros: 199 times 10000 is 1990000. parseInt
                // requires the price to be a whole number.
                return Optional.of(Integer.parseInt(price.toString()) * 10_000);
            } else {
                return Optional.empty();
            }
        }

        @NonNull
        private String getType(@NonNull MRGSMap purchaseJson) {
            // A missing kind defaults to -1, which maps to unknown; the cast requires kind to be
            // held as an Integer.
            int productTypeInt = (int) purchaseJson.get(J_TYPE, Integer.valueOf(-1));
            String productType;
            // Maps kind 0, 1 and 2 to cons, noncons and subs; any other value gives unknown.
            switch (productTypeInt) {
                case 0:
                    productType = "cons";
                    break;
                case 1:
                    productType = "noncons";
                    break;
                case 2:
                    productType = "subs";
                    break;
                default:
                    productType = "unknown";
                    break;
            }
            return productType;
        }

        @NonNull
        @Override
        MRGSRequest toRequest() throws IllegalArgumentException {
            checkPreconditions();

            MRGSMap purchaseData = MRGSJson.mapWithString(inAppPurchaseDataJson);
            final String productId = (String) purchaseData.get(J_PRODUCT_ID, "");
            final String productName = (String) purchaseData.get(J_PRODUCT_NAME, "");
            final String productType = getType(purchaseData);
            final String orderId = (String) purchaseData.get(J_ORDER_ID, "");
            Optional<Double> price = getPriceDouble(purchaseData);
            final String currency = (String) purchaseData.get(J_CURRENCY, "");

            // Same receipt layout as the Google event: the signature plus the raw purchase JSON
            // under data.
            final String receipt = MRGSJson.stringWithMap(new MRGSMap()
                    .addObject(J_SIGNATURE, inAppSignature)
                    .addObject(J_DATA, inAppPurchaseDataJson));

            final MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly, true);
            request.setProductSku(productId);
            request.setProductTitle(productName);
            request.setProductType(productType);
            request.setUserId(getUserId());
            request.setTransactionId(orderId);
            request.setTransactionReceipt(receipt);
            request.setBilling(billing);
            // A missing price is sent here as 0 micros.
            request.setHuaweiPurchaseInfo(productId, orderId, productType, getPriceMicros(purchaseData).orElse(0), currency);

            // Set only when carrierId is not empty.
            if (MRGSStringUtils.isNotEmpty(carrierId)) {
                request.setCarrierId(carrierId);
            }

            // Unlike the Google and Samsung events there is no fallback: without both a price and
            // a non-empty currency, the request carries no price.
            if (price.isPresent() && currency.length() > 0) {
                request.setPrice(price.get(), currency);
            }

            return request;
        }

        private HuaweiPurchaseEvent(@NonNull String inAppPurchaseDataJson, @NonNull String inAppSignature, String carrierId) {
            super(BILLING_HUAWEI, true);
            this.inAppPurchaseDataJson = inAppPurchaseDataJson;
            this.inAppSignature = inAppSignature;
            this.carrierId = carrierId;
        }
    }
}
