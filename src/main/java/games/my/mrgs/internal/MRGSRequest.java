/*
 * A request is built as three maps: GET holds the query fields, POST the body fields and
 * SENDING_PARAMS the options for sending. Subclasses fill these maps in their constructors and
 * setters, and build puts all three into a new outer map on each call. BankCheckReceipt fills them
 * for a purchase check, writing some values into more than one map.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

/**
 * A legacy request under construction: the GET, POST and SENDING_PARAMS maps that
 * MRGSTransferManager sends.
 */
public class MRGSRequest {
    protected final MRGSMap mGet = new MRGSMap();
    protected final MRGSMap mPost = new MRGSMap();
    protected final MRGSMap mSendingParams = new MRGSMap();

    protected MRGSRequest() {
    }

    @NonNull
    public MRGSMap build() {
        MRGSMap request = new MRGSMap();
        request.put("GET", mGet);
        request.put("POST", mPost);
        request.put("SENDING_PARAMS", mSendingParams);
        return request;
    }

    /**
     * Asks the server to validate a store purchase. The product sku is echoed back as "sq".
     * Replies to a statOnly request are statistics only: billing ignores them.
     */
    public static class BankCheckReceipt extends MRGSRequest {
        /**
         * Put into POST under "product" by the constructor, then filled by the setters afterwards.
         */
        private final MRGSMap product = new MRGSMap();

        public BankCheckReceipt(boolean statOnly) {
            // The one-argument form sends with SECURE set to true.
            this(statOnly, true);
        }

        public BankCheckReceipt(boolean statOnly, boolean secure) {
            mGet.put("action", "BankCheckReceipt");
            mPost.put("platform", "Android");
            mPost.put("product", product);
            // Every receipt check is marked SEND_NOW, whatever the other flags say.
            mSendingParams.put("SEND_NOW", true);
            mSendingParams.put("SECURE", secure);
            mSendingParams.put("PAYMENT_STAT_ONLY", statOnly);
        }

        /**
         * The sku is written in three places: the query field sq, POST transactionIdentifier and
         * the product's productIdentifier. setTransactionId writes a separate field,
         * transactionId.
         */
        public BankCheckReceipt setProductSku(String sku) {
            mGet.put("sq", sku);
            mPost.put("transactionIdentifier", sku);
            product.put("productIdentifier", sku);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            product.put("localizedTitle", title);
            return this;
        }

        public BankCheckReceipt setProductDescription(String description) {
            product.put("localizedDescription", description);
            return this;
        }

        /**
         * The type goes into the product and also into the top level of POST as productType.
         */
        public BankCheckReceipt setProductType(String type) {
            product.put("type", type);
            mPost.put("productType", type);
            return this;
        }

        /**
         * Both overloads write the same price key, and the later call wins. The text form leaves
         * any currency set earlier in place.
         */
        public BankCheckReceipt setPrice(double price, String currency) {
            product.put("price", price);
            product.put("priceCurrency", currency);
            return this;
        }

        public BankCheckReceipt setPrice(String price) {
            product.put("price", price);
            return this;
        }

        /**
         * Each call replaces the previous offerPrice map; offers do not build up into a list.
         */
        public BankCheckReceipt addOfferPrice(double price, String currency) {
            product.put("offerPrice", new MRGSMap("price", price).addObject("priceCurrency", currency));
            return this;
        }

        public BankCheckReceipt addOfferPrice(String price) {
            product.put("offerPrice", new MRGSMap("price", price));
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            mPost.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            mPost.put("transactionReceipt", receipt);
            return this;
        }

        public BankCheckReceipt setTransactionUser(String user) {
            mPost.put("transactionUser", user);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String payload) {
            mPost.put("developerPayload", payload);
            return this;
        }

        public BankCheckReceipt setBilling(String billing) {
            mPost.put("billing", billing);
            return this;
        }

        public BankCheckReceipt setUserId(String userId) {
            mPost.put("userId", userId);
            return this;
        }

        public BankCheckReceipt setCarrierId(String carrierId) {
            mPost.put("carrierId", carrierId);
            return this;
        }

        public BankCheckReceipt setVerifyUrl(String verifyUrl) {
            mPost.put("verifyUrl", verifyUrl);
            return this;
        }

        public BankCheckReceipt setQuantity(int quantity) {
            mPost.put("quantity", quantity);
            mSendingParams.put("quantity", quantity);
            return this;
        }

        public BankCheckReceipt setPromoFlag(boolean promo) {
            // The promo flag is sent as 1 or 0, not as a boolean.
            mPost.put("promo", promo ? 1 : 0);
            return this;
        }

        public BankCheckReceipt setGooglePurchaseInfo(String skuDetails, String purchaseData, String signature) {
            mSendingParams.put("GOOGLE_ITEM", skuDetails);
            mSendingParams.put("GOOGLE_DATA", purchaseData);
            mSendingParams.put("GOOGLE_SIGNATURE", signature);
            return this;
        }

        /**
         * Huawei and Samsung details share one layout through storeItem. They differ only in the
         * key under SENDING_PARAMS and in the micros type: an int here, a String for Samsung.
         */
        public BankCheckReceipt setHuaweiPurchaseInfo(String productId, String orderId, String type, int priceMicros, String currency) {
            mSendingParams.put("HUAWEI_ITEM", storeItem(productId, orderId, type, priceMicros, currency));
            return this;
        }

        public BankCheckReceipt setSamsungPurchaseInfo(String productId, String transactionId, String type, String priceMicros, String currency) {
            mSendingParams.put("SAMSUNG_ITEM", storeItem(productId, transactionId, type, priceMicros, currency));
            return this;
        }

        @NonNull
        private static MRGSMap storeItem(String productId, String transactionId, String type, Object priceMicros, String currency) {
            return new MRGSMap("productId", productId)
                    .addObject("transaction_id", transactionId)
                    .addObject("type", type)
                    .addObject("price_amount_micros", priceMicros)
                    .addObject("price_currency_code", currency);
        }
    }
}
