/*
 * Fetches the Facebook cloud-gaming catalog and keeps only the products the request asked for,
 * tagging each with the type the request gave. The constructor turns the request's (sku, type)
 * pairs into a sorted map. collect(callback) stores the callback and calls getCatalog with a
 * ProductCollectorCallback, which reports back through onSuccess or onFailure. Accepted products
 * are appended to validItems, and that same list object is handed to the callback.
 */
package games.my.mrgs.billing.internal.facebook;

import android.content.Context;

import androidx.annotation.NonNull;

import com.facebook.FacebookRequestError;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

public final class ProductCollector implements Collector<List<Product>> {
    private static final String TAG = "MRGSFacebookCloudBilling.ProductCollector";

    /**
     * Pre-sized to the request's item count; fillResult appends to it and onSuccess passes the
     * list itself.
     */
    private final List<Product> validItems;
    /**
     * Maps SKU to type. A SKU listed twice in the request keeps the type of its last pair, because
     * put overwrites.
     */
    private final Map<String, String> skusWithTypes = new TreeMap<>();
    private final Context context;
    private ResultCallback<List<Product>> resultCallback;

    public ProductCollector(@NonNull final Context context,
                            @NonNull final MRGSBillingEntities.MRGSBankProductsRequest requestParams) {
        this.context = context;
        validItems = new ArrayList<>(requestParams.getItems().size());
        for (MRGSPair<String, String> item : requestParams.getItems()) {
            skusWithTypes.put(item.first, item.second);
        }
    }

    private void fillResult(@NonNull JSONArray data) {
        for (int index = 0; index < data.length(); index++) {
            try {
                final Product skuDetails = Product.from(data.getJSONObject(index));
                // Only the SKUs the request listed are kept, each with its type.
                if (skusWithTypes.containsKey(skuDetails.getSku())) {
                    skuDetails.setType(skusWithTypes.get(skuDetails.getSku()));
                    validItems.add(skuDetails);
                }
            } catch (Throwable th) {
                MRGSLog.error(TAG + " error parse skuDetails: " + th);
            }
        }
    }

    void onFailure(FacebookRequestError error) {
        MRGSLog.error(TAG + " error loading skuDetails. Response message: " + error);
        resultCallback.onFailed(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
    }

    void onSuccess(JSONArray data) {
        if (data != null) {
            fillResult(data);
        }
        // Runs even when data is null, so in that case the callback gets the empty list.
        resultCallback.onSuccess(validItems);
    }

    /**
     * Starts the request without setting resultCallback; the public overload sets it before
     * calling this.
     */
    void collect() {
        InAppPurchaseLibrary.getCatalog(context, new ProductCollectorCallback(this));
    }

    @Override
    public void collect(@NonNull ResultCallback<List<Product>> resultCallback) {
        this.resultCallback = resultCallback;
        collect();
    }
}
