/*
 * Loads the purchases the user owns through the Facebook cloud-gaming in-app purchase library and
 * turns each into a Purchase typed from a product map. collect(callback) stores the callback and
 * calls getPurchases with an OwnedPurchasesCallback, which later calls onSuccess or onFailure.
 * Both of those use the stored callback, so the public collect must run first. Each JSON entry is
 * parsed on its own, and entries that fail are logged and dropped.
 */
package games.my.mrgs.billing.internal.facebook;

import android.content.Context;

import androidx.annotation.NonNull;

import com.facebook.FacebookRequestError;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.internal.Collector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public final class OwnedPurchasesCollector implements Collector<List<Purchase>> {
    private static final String TAG = "MRGSFacebookCloudBilling.OwnedPurchasesCollector";

    @NonNull
    private final Context context;
    @NonNull
    private final Map<String, Product> availableProducts;
    /**
     * Set by collect(callback); onSuccess and onFailure dereference it when the daemon answers.
     */
    private ResultCallback<List<Purchase>> resultCallback;

    public OwnedPurchasesCollector(@NonNull Context context,
                                   @NonNull Map<String, Product> availableProducts) {
        this.context = context;
        this.availableProducts = availableProducts;
    }

    void onFailure(FacebookRequestError error) {
        MRGSLog.error(TAG + " error loading transactions. Response message: " + error);
        resultCallback.onFailed(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
    }

    void onSuccess(JSONArray data) {
        if (data != null) {
            final List<Purchase> purchases = parseResponse(data);
            resultCallback.onSuccess(purchases);
        } else {
            // A null array counts as no owned purchases, not as a failure.
            resultCallback.onSuccess(new ArrayList<>());
        }
    }

    @NonNull
    private List<Purchase> parseResponse(@NonNull JSONArray data) {
        final List<Purchase> resultList = new ArrayList<>();
        for (int index = 0; index < data.length(); index++) {
            try {
                final Purchase purchase = Purchase.from(data.getJSONObject(index));
                // A SKU missing from availableProducts makes foundSku null, so the next line
                // throws and the catch drops that purchase. Example: entries for "a" and "b" with
                // only "a" in the map give a list of one.
                final Product foundSku = availableProducts.get(purchase.getSku());
                purchase.setType(foundSku.getType());
                resultList.add(purchase);
            } catch (Throwable th) {
                MRGSLog.error(TAG + " error parse skuDetails: " + th);
            }
        }
        return resultList;
    }

    @Override
    public void collect(@NonNull ResultCallback<List<Purchase>> resultCallback) {
        this.resultCallback = resultCallback;
        collect();
    }

    private void collect() {
        // The callback keeps a reference to this instance, so the reply reaches this collector's
        // onSuccess or onFailure.
        InAppPurchaseLibrary.getPurchases(context, new OwnedPurchasesCallback(OwnedPurchasesCollector.this));
    }
}
