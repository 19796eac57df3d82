/*
 * Holds a store product's display and pricing data as strings, set either by subclasses through
 * the protected fields or by the static factory from a purchase JSON string. Fields default to
 * empty strings and type "cons", but the factory replaces them with the results of map lookups on
 * the parsed JSON. The parsed map is kept and used as a fallback source for currency and the
 * micros price when those fields are empty. Equality and hash code depend only on the sku.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

public class BillingProduct implements MRGSBillingProduct {

    protected String sku = "";
    protected String type = "cons";
    protected String price = "";
    protected String priceMicros = "";
    protected String originalPrice = "";
    protected String originalPriceMicros = "";
    protected String title = "";
    protected String description = "";
    protected String introductoryPrice = "";
    protected String introductoryPriceMicros = "";
    protected String introductoryPriceCycles = "";
    protected String introductoryPeriod = "";
    protected String currency = "";

    /**
     * Parsed purchase JSON. getCurrency and getPriceMicros fall back to it when their own fields
     * are empty.
     */
    @Deprecated
    protected MRGSMap dictionary = new MRGSMap();
    @Deprecated
    protected String purchaseToken = "";
    /**
     * The factory never sets this. BillingUtils.toTransaction copies it into a BankTransaction.
     */
    @Deprecated
    protected String transactionId = "";
    @Deprecated
    protected String transactionReceipt = "";
    /**
     * The unparsed JSON the factory was given. BillingUtils.toTransaction passes it on as the
     * transaction's raw purchase result.
     */
    protected String rawPurchaseInfo = "";
    @Deprecated
    protected String developerPayload = "";

    public BillingProduct() {
    }

    public BillingProduct(String sku) {
        this.sku = sku;
    }

    public static MRGSBillingProduct createWithPurchaseInfo(String purchaseInfo) {
        // A null type makes the product's type come from the JSON "type" key.
        return createWithPurchaseInfoWithType(purchaseInfo, null);
    }

    public static MRGSBillingProduct createWithPurchaseInfoWithType(String purchaseInfo, String type) {
        BillingProduct product = new BillingProduct();
        product.rawPurchaseInfo = purchaseInfo;
        // Each (String) cast below throws ClassCastException if the JSON holds a non-string value
        // at that key.
        product.dictionary = MRGSJson.mapWithString(purchaseInfo);

        product.sku = (String) product.dictionary.valueForKey("productId");

        product.price = (String) product.dictionary.valueForKey("price");

        // An explicit type argument overrides whatever the JSON says.
        if (type != null) {
            product.type = type;
        } else {
            product.type = (String) product.dictionary.valueForKey("type");
        }

        product.title = (String) product.dictionary.valueForKey("title");

        product.description = (String) product.dictionary.valueForKey("description");

        product.purchaseToken = (String) product.dictionary.valueForKey("purchaseToken");

        // The payload is itself a JSON string, and the inner "developerPayload" key is read from
        // it. For example, {"developerPayload":"{\"developerPayload\":\"abc\"}"} yields "abc". If
        // the inner parse returns null, the default empty string stays.
        if (product.dictionary.containsKey("developerPayload")) {
            String devPayload = (String) product.dictionary.valueForKey("developerPayload");
            MRGSMap devPayloadDict = MRGSJson.mapWithString(devPayload);
            if (devPayloadDict != null) {
                product.developerPayload = (String) devPayloadDict.objectForKey("developerPayload");
            }
        }

        return product;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BillingProduct that = (BillingProduct) o;

        // Products with the same sku are equal even when their prices or types differ, and two
        // null skus count as equal.
        return sku != null ? sku.equals(that.sku) : that.sku == null;

    }

    @Override
    @NonNull
    public String getCurrency() {
        // Worked case: with currency empty and the map holding price_currency_code "USD", the
        // result is "USD". With neither present, the result is "".
        if (!MRGSStringUtils.isEmpty(currency)) {
            return currency;
        }
        MRGSMap dictionary = this.dictionary;
        if (dictionary != null) {
            Object priceCurrencyCode = dictionary.get("price_currency_code");
            if (priceCurrencyCode != null) {
                return priceCurrencyCode.toString();
            }
        }

        return "";
    }

    @Override
    @NonNull
    public String getDescription() {
        return description;
    }

    @Deprecated
    @NonNull
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    @NonNull
    public String getIntroductoryPeriod() {
        return introductoryPeriod;
    }

    @Override
    @NonNull
    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    @Override
    @NonNull
    public String getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    @Override
    @NonNull
    public String getIntroductoryPriceMicros() {
        return introductoryPriceMicros;
    }

    @Override
    @NonNull
    public String getOriginalPrice() {
        return originalPrice;
    }

    @Override
    @NonNull
    public String getOriginalPriceMicros() {
        return originalPriceMicros;
    }

    @Override
    @NonNull
    public String getPrice() {
        return price;
    }

    @Override
    @NonNull
    public String getPriceMicros() {
        // The map value is stringified with toString, so a numeric price_amount_micros comes back
        // as its decimal text.
        if (!MRGSStringUtils.isEmpty(priceMicros)) {
            return priceMicros;
        }
        MRGSMap dictionary = this.dictionary;
        if (dictionary != null) {
            Object priceMicro = dictionary.get("price_amount_micros");
            if (priceMicro != null) {
                return priceMicro.toString();
            }
        }
        return "";
    }

    @Override
    @NonNull
    public String getSku() {
        return sku;
    }

    @Override
    @NonNull
    public String getTitle() {
        return title;
    }

    @Override
    @NonNull
    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Hashes the sku only, matching equals, so products stay consistent as keys in hash sets
        // and maps.
        return sku != null ? sku.hashCode() : 0;
    }

    @Deprecated
    public void setType(String type) {
        this.type = type;
    }

    @NonNull
    @Override
    public String toString() {
        // Skips null fields and never prints priceMicros, currency, or the introductory micros and
        // cycles. The opening brace is followed by no newline.
        StringBuilder builder = new StringBuilder();
        builder.append("MRGSBankProduct = {");
        if (sku != null) {
            builder.append("  sku = ");
            builder.append(sku);
            builder.append(";\n");
        }
        if (price != null) {
            builder.append("  price = ");
            builder.append(price);
            builder.append(";\n");
        }
        if (originalPrice != null) {
            builder.append("  originalPrice = ");
            builder.append(originalPrice);
            builder.append(";\n");
        }
        if (introductoryPrice != null) {
            builder.append("  introductoryPrice = ");
            builder.append(introductoryPrice);
            builder.append(";\n");
        }
        if (introductoryPeriod != null) {
            builder.append("  introductoryPeriod = ");
            builder.append(introductoryPeriod);
            builder.append(";\n");
        }
        if (title != null) {
            builder.append("  title = ");
            builder.append(title);
            builder.append(";\n");
        }
        if (type != null) {
            builder.append("  type = ");
            builder.append(type);
            builder.append(";\n");
        }
        if (description != null) {
            builder.append("  description = ");
            builder.append(description);
            builder.append(";\n");
        }
        builder.append("}\n");
        return builder.toString();
    }
}
