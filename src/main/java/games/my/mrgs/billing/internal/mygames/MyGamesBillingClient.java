/*
 * Connects billing code to the web store. Product details come from a background POST to the
 * backend. Purchase results come back from the checkout activity as a broadcast, which is turned
 * into an OperationResult and a purchase list. The receiver is registered on the application
 * context in the constructor and never unregistered here, so every PURCHASES_UPDATED broadcast
 * reaches the listener given there. launchBillingFlow only starts the activity, and its outcome
 * arrives later through that receiver.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The web store: product details come from the backend's "billing/products" endpoint, a purchase
 * is made on the checkout page in MyGamesBillingActivity, whose PURCHASES_UPDATED broadcast is
 * handed to the listener. Both answers arrive on the UI thread.
 */
public final class MyGamesBillingClient {
    /**
     * The receiver filters on this action, so the checkout activity's result is delivered only if
     * it is sent with exactly this string.
     */
    static final String ACTION_PURCHASES_UPDATED = "games.my.mrgs.mygames.billing.PURCHASES_UPDATED";

    /**
     * One RestClient is shared by every product query of this instance.
     */
    private final RestClient client = new RestClient();

    public MyGamesBillingClient(@NonNull Context context, @NonNull final OnPurchasesUpdatedListener listener) {
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // A missing message becomes an empty string, and a missing code defaults to 6, the
                // same error code the product query uses on failure.
                final String message = intent.getStringExtra("response_message");
                final OperationResult result = OperationResult.newBuilder()
                        .setResponseCode(intent.getIntExtra("response_code", 6))
                        .setResponseMessage(message != null ? message : "")
                        .build();
                // With no purchase data, or data that fails to parse, the listener is still
                // called, with an empty list.
                List<Purchase> purchases = Collections.emptyList();
                try {
                    final String data = intent.getStringExtra("inapp_purchase_data");
                    if (MRGSStringUtils.isNotEmpty(data)) {
                        purchases = Collections.singletonList(new Purchase(data));
                    }
                } catch (Exception ignored) {
                    // A purchase that can't be read is left out.
                }
                listener.onPurchasesUpdated(result, purchases);
            }
        };
        final IntentFilter filter = new IntentFilter(ACTION_PURCHASES_UPDATED);
        // From API 33 a receiver registered at run time can be flagged RECEIVER_NOT_EXPORTED, so
        // that only broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    /**
     * The products of one type: those the store knows of the requested ids.
     */
    public void queryProductDetails(@NonNull final ProductsParams params, final String skuType, @NonNull final OnProductResponseListener listener) {
        // The HTTP call blocks, so the whole query runs off the UI thread, and only the result is
        // posted back.
        MRGSThreadUtil.invokeInBackground(() -> {
            final List<Product> products = new ArrayList<>();
            OperationResult.Builder result = OperationResult.newBuilder();
            try {
                // putOpt leaves the token out when it is null, so the request then carries only
                // the skus.
                final JSONObject body = new JSONObject()
                        .put("skus", new JSONArray(params.getSkus()))
                        .putOpt("mygamesAuthToken", params.getMyGamesAuthToken());
                // If the service instance is not an MRGServiceImpl, the cast throws, and the catch
                // below turns that into an ordinary failure with code 6.
                final String url = ((MRGServiceImpl) MRGService.getInstance()).getHost().makeEndpoint(params.getAppId(), "billing/products");
                final HttpResponse response = client.newCall(new HttpRequest.Builder()
                        .url(url)
                        .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                        .build()).execute();
                // An unsuccessful answer is turned into an exception so that it takes the same
                // path as network or parse failures.
                if (!response.isSuccessful()) {
                    throw new IllegalStateException("Http request failed, code: " + response.code() + " message: " + response.message());
                }
                // Expects a top-level object whose "response" array holds one product object per
                // element. Each element is re-serialized for Product to parse.
                final JSONArray items = new JSONObject(response.body()).getJSONArray("response");
                for (int i = 0; i < items.length(); i++) {
                    products.add(new Product(items.getJSONObject(i).toString()));
                }
            } catch (Exception e) {
                // Clearing drops any products parsed before a failure. The listener gets either
                // the whole list or an empty one with code 6.
                products.clear();
                result.setResponseCode(6).setResponseMessage("Couldn't load products: " + e);
            }
            final OperationResult operationResult = result.build();
            // skuType is passed back unchanged, so a caller running queries for several types can
            // tell the answers apart.
            MRGSThreadUtil.runOnUiThread(() -> listener.onProductsResponse(operationResult, skuType, products));
        });
    }

    /**
     * Opens the checkout page; context must be an activity.
     */
    public void launchBillingFlow(@NonNull Context context, @NonNull PurchaseParams params) {
        // Returns at once. The purchase outcome reaches the constructor's listener through the
        // PURCHASES_UPDATED broadcast.
        MyGamesBillingActivity.launchBilling(context, params);
    }
}
