/*
 * Converts between billing products and JSON text. loadProducts turns each product loaded by an
 * MRGSBilling into one JSON object string. toProductsRequest reads a JSON array of maps with sku
 * and type into a products request, and requestProductsInfoUnity passes that request to
 * billing.requestProductsInfo. In both directions a bad entry is dropped with a log line instead
 * of failing the whole batch. All methods are static and share only the key constants.
 */
package games.my.mrgs.billing.internal.utils;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingUtils {
    /**
     * The same key names serve both directions, so the sku and type written by loadProducts are
     * the keys toProductsRequest reads back.
     */
    private static final String J_SKU = "sku";
    private static final String J_TYPE = "type";

    private static final String J_PRICE = "price";
    private static final String J_PRICE_MICROS = "priceMicros";
    private static final String J_ORIGINAL_PRICE = "originalPrice";
    private static final String J_ORIGINAL_PRICE_MICROS = "originalPriceMicros";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";
    private static final String J_CURRENCY = "currency";

    private static final String J_INTRODUCTORY_PRICE = "introductoryPrice";
    private static final String J_INTRODUCTORY_PRICE_MICROS = "introductoryPriceMicros";
    private static final String J_INTRODUCTORY_PERIOD = "introductoryPeriod";
    private static final String J_INTRODUCTORY_PRICE_CYCLES = "introductoryPriceCycles";

    /**
     * The result follows the order of getLoadedProducts. A product whose JSON build throws is
     * logged and left out, so the list can be shorter than the products, and it is empty when none
     * are loaded.
     */
    static List<String> loadProducts(@NonNull MRGSBilling billing) {
        List<String> result = new ArrayList<>();
        for (MRGSBillingProduct p : billing.getLoadedProducts()) {
            try {
                JSONObject productJson = new JSONObject();
                productJson.put(J_SKU, p.getSku());
                productJson.put(J_TYPE, p.getType());
                productJson.put(J_PRICE, p.getPrice());
                productJson.put(J_ORIGINAL_PRICE, p.getOriginalPrice());
                productJson.put(J_TITLE, p.getTitle());
                productJson.put(J_DESCRIPTION, p.getDescription());
                productJson.put(J_CURRENCY, p.getCurrency());
                productJson.put(J_PRICE_MICROS, p.getPriceMicros());
                productJson.put(J_ORIGINAL_PRICE_MICROS, p.getOriginalPriceMicros());
                productJson.put(J_INTRODUCTORY_PRICE, p.getIntroductoryPrice());
                productJson.put(J_INTRODUCTORY_PRICE_MICROS, p.getIntroductoryPriceMicros());
                productJson.put(J_INTRODUCTORY_PERIOD, p.getIntroductoryPeriod());
                productJson.put(J_INTRODUCTORY_PRICE_CYCLES, p.getIntroductoryPriceCycles());
                result.add(productJson.toString());
            } catch (JSONException ex) {
                MRGSLog.error("BillingUtils#loadProducts, error: " + ex);
            }
        }
        return result;
    }

    /**
     * @noinspection unused
     */
    static void requestProductsInfoUnity(@NonNull MRGSBilling billing,
                                                String jsonProductsList)
    {
        // An empty, unparsable or fully invalid string still reaches requestProductsInfo, as an
        // empty request.
        billing.requestProductsInfo(toProductsRequest(jsonProductsList));
    }

    /**
     * Never returns null. Example: [{sku:a,type:t},{sku:""}] gives a request holding only a,
     * because the second item fails the sku check and is logged and skipped.
     */
    @NonNull
    static MRGSBillingEntities.MRGSBankProductsRequest toProductsRequest(String jsonString) {
        MRGSBillingEntities.MRGSBankProductsRequest r = new MRGSBillingEntities.MRGSBankProductsRequest();
        if (MRGSStringUtils.isEmpty(jsonString)) {
            return r;
        }

        final List<?> list = MRGSJson.listWithString(jsonString);
        // A null list from listWithString is handled the same way as empty input.
        if (list == null) {
            return r;
        }

        for (int i = 0; i < list.size(); i++) {
            try {
                // An element that is not an MRGSMap, or a sku or type that is not a String, throws
                // ClassCastException. The catch below turns that into a skipped item, just like a
                // missing value.
                final MRGSMap item = (MRGSMap) list.get(i);
                final String sku = (String) item.get(J_SKU);
                if (MRGSStringUtils.isEmpty(sku)) {
                    throw new IllegalArgumentException("sku cannot be null or empty");
                }

                final String type = (String) item.get(J_TYPE);
                if (MRGSStringUtils.isEmpty(type)) {
                    throw new IllegalArgumentException("type cannot be null or empty");
                }

                r.add(sku, type);
            } catch (Throwable e) {
                MRGSLog.vp("Could not add product, cause: " + e);
            }
        }

        return r;
    }
}
