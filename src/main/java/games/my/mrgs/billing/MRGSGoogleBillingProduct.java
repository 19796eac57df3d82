/*
 * Adapts a Google Play Billing SkuDetails object into the SDK's BillingProduct by copying its
 * price, introductory offer, type and text fields and keeping the raw JSON as a parsed map. The
 * purchase token and developer payload are read from that raw JSON when present. Instances come
 * from a JSON string, returning null if it does not parse, or from an existing SkuDetails, and the
 * original object stays available for later store calls.
 */
package games.my.mrgs.billing;

import android.annotation.SuppressLint;

import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;

final class MRGSGoogleBillingProduct extends BillingProduct
{
    /**
     * Kept so the same SkuDetails can be handed back to the Google billing client.
     */
    private final SkuDetails skuDetails;

    @SuppressLint("WrongConstant")
    private MRGSGoogleBillingProduct(SkuDetails object)
    {
        this.skuDetails = object;

        rawPurchaseInfo = this.skuDetails.getOriginalJson();
        dictionary = MRGSJson.mapWithString(rawPurchaseInfo);

        sku = this.skuDetails.getSku();
        originalPrice = this.skuDetails.getOriginalPrice();
        // Micros are the price times one million as a decimal string, so a price of 1.99 gives
        // "1990000".
        originalPriceMicros = Long.toString(this.skuDetails.getOriginalPriceAmountMicros());
        introductoryPrice = this.skuDetails.getIntroductoryPrice();
        introductoryPeriod = this.skuDetails.getIntroductoryPricePeriod();
        introductoryPriceCycles = String.valueOf(this.skuDetails.getIntroductoryPriceCycles());
        introductoryPriceMicros = Long.toString(this.skuDetails.getIntroductoryPriceAmountMicros());
        price = this.skuDetails.getPrice();
        type = this.skuDetails.getType();
        title = this.skuDetails.getTitle();
        description = this.skuDetails.getDescription();

        if (dictionary != null && dictionary.containsKey("purchaseToken")) {
            // The purchase token is copied only when the raw JSON has that key; otherwise the
            // field keeps its inherited value.
            purchaseToken = (String) dictionary.valueForKey("purchaseToken");
        }
        if (dictionary != null && dictionary.containsKey("developerPayload")) {
            // The developerPayload value is itself a JSON string; only its inner
            // "developerPayload" key is kept, and a string that does not parse leaves the field
            // unchanged.
            MRGSMap devPayload = MRGSJson.mapWithString((String) dictionary.valueForKey("developerPayload"));
            if (devPayload != null) {
                developerPayload = (String) devPayload.objectForKey("developerPayload");
            }
        }
    }

    static MRGSGoogleBillingProduct fromJson(String json) {
        try {
            SkuDetails object = new SkuDetails(json);
            return new MRGSGoogleBillingProduct(object);
        } catch (JSONException e) {
            MRGSLog.error("Can not create MRGSGooglePurchaseItem from json", e);
        }
        // Reached only after a JSONException, which is logged; callers must handle the null.
        return null;
    }

    static MRGSGoogleBillingProduct fromGoogleDetails(SkuDetails details) {
        return new MRGSGoogleBillingProduct(details);
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    String getSkuDetailsOriginalJson() {
        return skuDetails.getOriginalJson();
    }

    public boolean hasIntroductoryPrice() {
        // All three fields must be non-empty; since the micros field holds Long.toString output,
        // for example "0", the result here depends on the price and period strings.
        return !MRGSStringUtils.isEmpty(introductoryPrice) && !MRGSStringUtils.isEmpty(introductoryPeriod) && !MRGSStringUtils.isEmpty(introductoryPriceMicros);
    }
}
