/*
 * requestProductsInfo splits the requested skus by type and starts a client query for each group.
 * It caches each returned store Product together with its converted BillingProduct, and reports
 * once every group has answered. buyItem needs a cached Product; it builds PurchaseParams from
 * app, user and device data and opens the checkout through the client, which answers in
 * onPurchasesUpdated. The last purchase request is kept so that cancellation and failure results
 * can name its sku and payload. Every local or checkout error goes through requestFail, which logs
 * it and reports a failed purchase.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingClient;
import games.my.mrgs.billing.internal.mygames.OnPurchasesUpdatedListener;
import games.my.mrgs.billing.internal.mygames.OperationResult;
import games.my.mrgs.billing.internal.mygames.Product;
import games.my.mrgs.billing.internal.mygames.ProductsParams;
import games.my.mrgs.billing.internal.mygames.Purchase;
import games.my.mrgs.billing.internal.mygames.PurchaseParams;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The MyGames web store. Products come from the store's backend, one query per product type; a
 * purchase is paid on the store's checkout page, so it needs no server validation, consumption or
 * restore. All delegate calls are made on the UI thread.
 */
final class MyGamesBilling extends MRGSMyGamesBilling implements OnPurchasesUpdatedListener {
    /**
     * Empty until setDelegate is called, and every callback checks it, so events that occur before
     * then are dropped.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    private final MyGamesBillingClient client;
    /**
     * Store-side products by sku, exactly as the client returned them; buyItem needs an entry here
     * to build the checkout params.
     */
    private final Map<String, Product> storeProducts = new ConcurrentHashMap<>();
    /**
     * The public view of the same skus, built by toBillingProduct; it is written in the same loop
     * as storeProducts, so a sku found in one is also in the other.
     */
    private final Map<String, BillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Replaced by each buyItem, even one that then fails its checks; onPurchasesUpdated and
     * requestFail read the sku and payload from it, so a second purchase started before the first
     * returns replaces the first one's data.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * When set, a fully successful product load ends with restoreTransaction, which in this store
     * only reports that the restore has completed.
     */
    private boolean autoRestoreTransactions;

    MyGamesBilling() {
        // Registers this object as the client's purchase listener, so every checkout outcome comes
        // back to onPurchasesUpdated.
        client = new MyGamesBillingClient(MRGService.getAppContext(), this);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = Optional.ofNullable(delegate);
    }

    /**
     * The web store needs nothing on the device.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        return true;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(true);
        }
    }

    @Override
    public void buyItem(String productId) {
        buyItem(productId, "");
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        // Stored before any check runs, so requestFail can read the payload even for a request
        // that is rejected below.
        currentPurchaseRequest = Optional.of(request);

        // A null id is never looked up, because ConcurrentHashMap.get throws on a null key; it is
        // treated as an unknown sku.
        final Product product = request.getProductId() != null ? storeProducts.get(request.getProductId()) : null;
        if (product == null) {
            // No product was loaded for this sku, so the failure carries a BillingProduct that
            // holds only the requested id.
            requestFail(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId()), new BillingProduct(request.getProductId()));
            return;
        }
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            // products has an entry for every sku in storeProducts, because both maps are filled
            // in the same loop.
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), products.get(product.getSku()));
            return;
        }
        final Optional<String> userId = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!userId.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), products.get(product.getSku()));
            return;
        }
        final String payload = request.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the default charset (UTF-8 on Android), not characters: 130
        // Cyrillic letters at two bytes each make 260 bytes and fail.
        if (payload != null && payload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), products.get(product.getSku()));
            return;
        }

        // Logged only after all checks pass, so rejected requests are not counted as purchase
        // attempts.
        BillingMetrics.logPurchasingEvent();
        final MRGSApplication application = MRGSApplication.getInstance();
        // The builder is left unbuilt because the device id is only known later, in the
        // asynchronous callback below.
        final PurchaseParams.Builder params = PurchaseParams.newBuilder()
                .setProduct(product)
                .setAppId(application.getAppId())
                .setUserId(userId.get())
                .setDeveloperPayload(payload)
                .setCountry(MRGSDevice.getInstance().getCountry())
                .setLanguage(MRGSDevice.getInstance().getLanguage())
                .setAppVersionName(application.getApplicationVersion())
                .setAppVersionCode(application.getApplicationBuild())
                .setAppsFlyerId(((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId());
        // Whichever thread the device id is delivered on, the checkout launch is moved to the UI
        // thread because it uses the activity.
        MRGSDevice.getInstance().getOpenUDID(deviceId -> MRGSThreadUtil.runOnUiThread(
                () -> client.launchBillingFlow(activity, params.setDeviceId(deviceId).build())));
    }

    /**
     * Web purchases are completed on the store's side, so none waits on the device.
     */
    @Override
    public void restoreTransaction() {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // Completion is reported at once, with no purchase callbacks before it.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    @Override
    public void autoRestoreTransactions(boolean status) {
        // Read only at the end of a successful requestProductsInfo.
        autoRestoreTransactions = status;
    }

    @Override
    public void redeemPromoCode(String code) {
        MRGSLog.d(TAG + ": promo codes are not supported by the web store");
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d(TAG + ": subscriptions are not managed by the web store");
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // An empty request fails at once and no client query is made.
        if (request.isEmpty()) {
            callProductsError(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products"));
            return;
        }
        // LinkedHashMap keeps the types in request order: the items (a,cons), (b,subs), (c,cons)
        // give {cons:[a,c], subs:[b]}, and so two queries.
        final Map<String, List<String>> skusByType = new LinkedHashMap<>();
        // Skus that no query has returned yet; whatever remains at the end is reported as not
        // found.
        final Set<String> requested = new HashSet<>();
        for (MRGSPair<String, String> item : request.getItems()) {
            requested.add(item.first);
            if (!skusByType.containsKey(item.second)) {
                skusByType.put(item.second, new ArrayList<String>());
            }
            skusByType.get(item.second).add(item.first);
        }

        // The answers come one at a time on the UI thread; the last one reports.
        final List<MRGSBillingProduct> loaded = new ArrayList<>();
        // Failed answers are collected here rather than reported at once, so that the last answer
        // decides the outcome.
        final List<MRGSError> errors = new ArrayList<>();
        // Iterates over a copy because the callbacks remove entries from skusByType, and a
        // callback that ran during this loop would otherwise change the map being iterated.
        for (Map.Entry<String, List<String>> type : new ArrayList<>(skusByType.entrySet())) {
            final ProductsParams params = ProductsParams.newBuilder()
                    .setAppId(MRGSApplication.getInstance().getAppId())
                    .setSkus(type.getValue())
                    .build();
            // skuType is the type this query was made with, handed back so the answer knows which
            // group it closes.
            client.queryProductDetails(params, type.getKey(), (result, skuType, list) -> {
                // A failed answer is recorded, but any products it still lists are cached below.
                if (result.getResponseCode() != 0) {
                    errors.add(MRGSBillingError.MyGamesBillingError(result.getResponseCode(), result.getResponseMessage()));
                }
                for (Product item : list) {
                    storeProducts.put(item.getSku(), item);
                    products.put(item.getSku(), toBillingProduct(item, skuType));
                    loaded.add(products.get(item.getSku()));
                    requested.remove(item.getSku());
                }
                // Counts down by removing keys: with two types, the first answer leaves one entry
                // and returns, and the second empties the map and goes on.
                skusByType.remove(skuType);
                if (!skusByType.isEmpty()) {
                    return;
                }
                // Any error outweighs success: only the first error is reported, and products
                // loaded by other queries stay cached but are not returned.
                if (!errors.isEmpty()) {
                    callProductsError(errors.get(0));
                    return;
                }
                if (delegate.isPresent()) {
                    // requested now holds only the skus that no query returned, and it is passed
                    // as the invalid list.
                    delegate.get().onReceiveProductsResponse(BankProductsResponse.newInstance(loaded, requested));
                }
                // Auto-restore runs only after a load in which every query succeeded.
                if (autoRestoreTransactions) {
                    restoreTransaction();
                }
            });
        }
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        // The null check comes first because ConcurrentHashMap.get throws on a null key.
        return productId != null ? products.get(productId) : null;
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        // Returns a copy, so later loads do not change the caller's list.
        return new ArrayList<MRGSBillingProduct>(products.values());
    }

    @Override
    public String getBillingName() {
        return BILLING_MY_GAMES;
    }

    /**
     * The checkout's outcome: 0 paid, 1 closed without paying, any other code a failure.
     */
    @Override
    public void onPurchasesUpdated(@NonNull OperationResult result, List<Purchase> purchases) {
        // With no earlier buyItem, sku is empty and the product is a bare BillingProduct for it.
        final String sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "";
        final MRGSBillingProduct product = products.containsKey(sku) ? products.get(sku) : new BillingProduct(sku);
        final String payload = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getDeveloperPayload().orElse("") : "";
        // Success needs both code 0 and at least one purchase; code 0 with an empty list falls
        // through to the failure branch.
        if (result.getResponseCode() == 0 && !purchases.isEmpty()) {
            BillingMetrics.logPurchasedEvent();
            for (Purchase purchase : purchases) {
                // Each purchase is reported on its own, using its own sku and payload rather than
                // those of the stored request.
                final BankTransaction transaction = new BankTransaction();
                transaction.setTransactionId(purchase.getOrderId());
                transaction.setRawPurchaseResult(purchase.getOriginalJson());
                // A purchase of a sku that was never loaded still gets a bare BillingProduct.
                final MRGSBillingProduct item = products.containsKey(purchase.getSku()) ? products.get(purchase.getSku()) : new BillingProduct(purchase.getSku());
                final BankPurchaseResult purchaseResult = new BankPurchaseResult(purchase.getSku(), item, transaction, purchase.getDeveloperPayload());
                MRGSThreadUtil.runOnUiThread(() -> {
                    if (delegate.isPresent()) {
                        delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
                    }
                });
            }
        } else if (result.getResponseCode() == 1) {
            BillingMetrics.logCanceledEvent();
            // A cancellation has no purchase object, so it uses the stored request's sku and
            // payload.
            final BankPurchaseResult purchaseResult = new BankPurchaseResult(sku, product,
                    MRGSBillingError.MyGamesBillingError(1, result.getResponseMessage()), payload);
            MRGSThreadUtil.runOnUiThread(() -> {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveCancelledPurchase(purchaseResult);
                }
            });
        } else {
            BillingMetrics.logFailedEvent();
            // requestFail also takes its payload from currentPurchaseRequest.
            requestFail(MRGSBillingError.MyGamesBillingError(result.getResponseCode(), result.getResponseMessage()), product);
        }
    }

    @NonNull
    private static BillingProduct toBillingProduct(@NonNull Product item, String type) {
        // The web store gives one price, so the original price and micros copy the current ones,
        // and the introductory fields keep BillingProduct's defaults.
        final BillingProduct product = new BillingProduct(item.getSku());
        product.type = type;
        product.title = item.getTitle();
        product.description = item.getDescription();
        product.price = item.getPrice();
        product.originalPrice = item.getPrice();
        // The micros amount is turned into text, so a price of 1.99 becomes "1990000".
        product.priceMicros = String.valueOf(item.getPriceAmountMicros());
        product.originalPriceMicros = product.priceMicros;
        product.currency = item.getPriceCurrencyCode();
        return product;
    }

    private void callProductsError(@NonNull MRGSError error) {
        // An error response never triggers auto-restore.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(error));
            }
        });
    }

    /**
     * Every failure is logged to the server and reaches the failed-purchase delegate.
     */
    private void requestFail(@NonNull MRGSError error, MRGSBillingProduct product) {
        MRGSPayLog.log("requestFail", error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());
        // A null product gives an empty sku, and the result still carries the null product.
        final String sku = product != null ? product.getSku() : "";
        // The payload is the one from the last buyItem request, or empty if no purchase has been
        // made.
        final String payload = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getDeveloperPayload().orElse("") : "";
        final BankPurchaseResult result = new BankPurchaseResult(sku, product, error, payload);
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }
        });
    }
}
