/*
 * Runs in-app purchases through the cloud-gaming InAppPurchaseLibrary and reports their outcome to
 * the game's MRGSBillingDelegate. Product info is kept in a map keyed by SKU, and a purchase is
 * started only for a SKU already in that map. Before that, an availability check queues callers
 * until the library's onReady answer arrives. Each completed purchase is either reported at once,
 * when its transaction was already sent for the current user, or parked in purchaseResults and
 * sent to the server for a receipt check. The server's success then reads the owned purchases,
 * consumes the matching one and only then reports success. Failures at any stage go through one
 * requestFail path, a restore run replays owned purchases through the same path, and every
 * delegate call is posted to the UI thread.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.facebook.OwnedPurchasesCollector;
import games.my.mrgs.billing.internal.facebook.Product;
import games.my.mrgs.billing.internal.facebook.ProductCollector;
import games.my.mrgs.billing.internal.facebook.Purchase;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

final class FacebookCloudBilling extends MRGSBilling implements OnPurchaseValidationListener {

    private static final String TAG = "FacebookCloudBilling";

    /**
     * Empty until setDelegate gets a non-null delegate; while it is empty, every result below is
     * dropped after its UI-thread post.
     */
    @NonNull
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    @NonNull
    private final Context context;

    /**
     * Read on the UI thread after a successful product load; when true, that load triggers
     * restoreTransaction.
     */
    private boolean autoRestoreTransactions = false;

    // Contains all our products, the keys are their SKUs
    private final Map<String, Product> products = new ConcurrentHashMap<>();
    /**
     * Purchases of the current restore run. restoreTransaction fills it, and
     * callTransactionRestoreCompleteIfNeed removes the head element on each success or failure
     * report, so its size counts the reports still awaited.
     */
    final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored = new ConcurrentLinkedQueue<>();

    /**
     * Last request passed to buyItemInternal, kept so the server's requestFail can fall back to
     * its SKU when the answer carries none.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * The purchases awaiting the server's answer, by sku.
     */
    private final Map<String, MRGSBankPurchaseResult> purchaseResults = new ConcurrentHashMap<>();
    /**
     * True from the start of restoreTransaction until the queue drains, the collection fails or
     * billing is unavailable; a second restoreTransaction call while it is true returns at once.
     */
    volatile boolean isRestoreTransactionRunning;
    /**
     * Error code in the purchase response that onPurchasesUpdated routes to the canceled delegate
     * instead of the failed one.
     */
    private static final int CODE_USER_CANCEL = 2581004;
    /**
     * Remembers which transaction ids were sent per user; purchaseComplete asks it whether to skip
     * a second receipt check for the same transaction.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    /**
     * Callers waiting on the running availability check; guarded by synchronizing on the list
     * itself.
     */
    private final List<BiConsumer<Boolean, String>> checkBillingCallbacks = new ArrayList<>();
    /**
     * Set while an onReady request is in flight, so further availability checks only queue their
     * callback; reset in onBillingInitComplete.
     */
    private volatile boolean isBillingAvailableRunning = false;
    /**
     * Told by FacebookBillingCallback when the daemon is ready.
     */
    final BillingInitListener listener = this::onBillingInitComplete;
    /**
     * SKUs whose receipt is with the server. sendRequestToServer skips a SKU already listed, so
     * repeated purchase events for it send one check. The server answer removes the SKU, or clears
     * the whole list when the SKU is unknown.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());
    /**
     * Developer payload per SKU, stored in buyItemInternal and read back for failure and cancel
     * results and for the user id of consumable receipts.
     */
    private final PayloadStorage payloads = new PayloadStorage();


    FacebookCloudBilling(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Builds an instance on the application context from MRGService, which every library call and
     * availability check then uses.
     */
    @NonNull
    public static FacebookCloudBilling newInstance() {
        return new FacebookCloudBilling(MRGService.getAppContext());
    }

    /**
     * Stores or replaces the product under its SKU; a reload of the same SKU overwrites the entry,
     * while entries for SKUs not reloaded stay.
     */
    final void addProductInfo(@NonNull Product item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Shared entry for purchases from the purchase flow (onPurchasesUpdated) and from a restore
     * run.
     */
    final void proceedPurchase(@NonNull Purchase purchase) {
        MRGSLog.function();
        purchaseComplete(purchase);
    }

    /**
     * Auto-restore runs after the delegate has seen the product list, in the same UI-thread task,
     * because restoreTransaction returns early while the product map is empty.
     */
    final void callLoadProductsFinishedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }
            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    final void callLoadProductsFinishedFailedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    private void callPurchaseCanceledDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    /**
     * Also counts toward a running restore, so a restored purchase that fails still lets the run
     * finish.
     */
    private void callPurchaseFailedDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * Does nothing for an empty result, for example when onConsumeResponse finds no parked result
     * for the SKU; no restore counting happens then either.
     */
    private void callPurchaseSuccessfulDelegate(@NonNull final Optional<MRGSBankPurchaseResult> result) {
        if (!result.isPresent()) {
            return;
        }
        final MRGSBankPurchaseResult value = result.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(value);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    final void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }

        });
    }

    /**
     * Runs inside the UI-thread posts of the success and failure reports. Each call removes one
     * queued purchase, and the report that empties the queue ends the run: three restored
     * purchases give three reports, and the third fires onTransactionsRestoreCompleted. Cancel
     * reports do not count here.
     */
    private void callTransactionRestoreCompleteIfNeed() {
        if (isRestoreTransactionRunning) {
            purchasesToBeRestored.poll();

            if (purchasesToBeRestored.isEmpty()) {
                isRestoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    /**
     * First step after server validation: reads the owned purchases in the background, and
     * FacebookProductCallback hands them to onOwnedPurchasesResponse to find this item's purchase
     * token.
     */
    private void consumeBoughtItemAsync(@NonNull final Product item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(
                () -> InAppPurchaseLibrary.
                        getPurchases(context, new FacebookProductCallback(this, item))
        );
    }

    /**
     * Second step: consumes by the token stored on the product in purchaseComplete;
     * FacebookPurchaseCallback passes the answer to onConsumeResponse.
     */
    private void consumeBoughtItemAsync(@NonNull final Product item, @NonNull Purchase purchase) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(
                () -> InAppPurchaseLibrary.
                        consumePurchase(context, item.purchaseToken, new FacebookPurchaseCallback(this, item, purchase))
        );
    }

    /**
     * Returns empty for a null or unknown SKU instead of throwing, so callers can turn a miss into
     * an error result.
     */
    @NonNull
    private Optional<Product> getProductInfoInternal(final String sku) {
        MRGSLog.function();

        Product item;
        if (sku != null && products.containsKey(sku)) {
            item = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }

        item = null;
        MRGSLog.d("getProductInfoInternal item is: " + item);
        return Optional.empty();
    }

    private void logPurchase(
            final String dataSignature,
            final String purchaseDataJSON
    ) {
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("payload = " + purchaseDataJSON);
    }

    /**
     * Copies the payment id, raw purchase JSON and token onto the shared Product object, so the
     * later consume step and any result built from the product see this purchase's data. A second
     * purchase of the same SKU overwrites them.
     */
    private void purchaseComplete(@NonNull final Purchase purchase) {
        MRGSLog.function();
        final String productId = purchase.getSku();
        final Optional<Product> result = getProductInfoInternal(productId);
        if (result.isPresent()) {
            final Product product = result.get();
            product.transactionId = purchase.getPaymentId();
            product.rawPurchaseInfo = purchase.getOriginalPurchase().toString();
            product.purchaseToken = purchase.getPurchaseToken();
            String dataSignature = purchase.getSignedRequest();
            String data = purchase.getDeveloperPayload();
            logPurchase(dataSignature, data);

            final BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchase.getPaymentId());
            transaction.setRawPurchaseResult(purchase.getOriginalPurchase().toString());
            transaction.setSignature(dataSignature);

            final Optional<MRGSBankPurchaseResult> purchaseResult = Optional.of(new BankPurchaseResult(
                    product.getSku(),
                    product,
                    transaction,
                    data
            ));

            final String transactionId = transaction.getTransactionId();
            final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");

            // An already-sent transaction is reported as successful with no new server check and
            // no consume. Otherwise the result is parked by SKU until onConsumeResponse takes it.
            final boolean transactionSent = transactions.isTransactionSent(transactionId, userId);
            if (transactionSent) {
                callPurchaseSuccessfulDelegate(purchaseResult);
            } else {
                purchaseResults.put(product.getSku(), purchaseResult.get());
                sendRequestToServer(product, purchase, data);
            }
        } else {

            // A purchase whose SKU is not in the map fails with code 3; getProductInfo then
            // returns null, so the failure result has an empty product id.
            final String errorText = "[MRGS] purchaseComplete failed, case product item is null";
            final MRGSError error
                    = MRGSBillingError.MRGSBillingError(3, errorText);
            requestFail(error, getProductInfo(productId));
        }
    }

    /**
     * Common failure path: logs the error, forwards its text to the server log, and reports a
     * failed result whose SKU, transaction and payload come from the item. With a null item the
     * SKU is empty and the payload is looked up with a null key.
     */
    private void requestFail(@NonNull final MRGSError error, final MRGSBillingProduct item) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), item);

        MRGSPayLog.instance().sendToServer(error.getErrorText());

        final String productId = (item != null) ? item.getSku() : "";
        final MRGSBankTransaction transaction = BillingUtils.toTransaction(item);

        final Optional<String> payload = payloads.getPayload((item != null) ? item.getSku() : null);
        callPurchaseFailedDelegate(
                new BankPurchaseResult(
                        productId,
                        item,
                        transaction,
                        error,
                        payload.orElse(""))
        );
    }

    /**
     * Queues a receipt check with MRGSTransferManager; the answer arrives later through
     * requestSuccess or requestFail(int, ...).
     */
    private void sendRequestToServer(@NonNull Product item, @NonNull Purchase purchase, String developerPayload) {

        if (productsOnVerification.contains(item.getSku())) {
            return;
        }

        MRGSRequest.BankCheckReceipt params2Send = new MRGSRequest.BankCheckReceipt(false);


        // The price is added only when present; for example "4.99" with currency "USD" is sent as
        // 4.99 USD.
        String priceAmount = purchase.getPrice();
        if (MRGSStringUtils.isNotEmpty(priceAmount)) {
            params2Send.setPrice(Double.parseDouble(priceAmount), purchase.getCurrency());
        }

        params2Send
                .setProductDescription(item.getDescription())
                .setProductTitle(item.getTitle())
                .setProductSku(item.getSku())
                .setTransactionReceipt(purchase.getSignedRequest())
                .setTransactionId(purchase.getPaymentId())
                .setDeveloperPayload(developerPayload)
                .setBilling(getBillingName());

        // Consumables ("cons") take the user id saved with this SKU's payload, falling back to the
        // current user and then to an empty string; other types use the current user directly.
        if (item.type.equals("cons")) {

            params2Send.setUserId(payloads.retrieveUserFromPayload(purchase.getSku()).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
        } else {
            params2Send.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        }
        params2Send.setProductType(item.getType());


        MRGSLog.vp("billing params2Send = " + params2Send.build());

        // The SKU is marked before the check is queued, so a purchase event arriving meanwhile is
        // skipped by the guard above.
        productsOnVerification.add(purchase.getSku());
        MRGSTransferManager.addToSendingBuffer(params2Send);
        MRGSLog.d("Product info was send");
    }

    /**
     * Builds a result with no transaction, carrying the stored payload for the SKU.
     */
    private void userCanceledPurchases(@NonNull Product item, @NonNull FacebookRequestError error) {
        MRGSLog.function();
        final MRGSError mrgsError = MRGSBillingError.facebookError(error.getErrorCode(), "User canceled purchase");
        callPurchaseCanceledDelegate(
                new BankPurchaseResult(
                        item.getSku(),
                        item,
                        mrgsError,
                        payloads.getPayload(item.getSku()).orElse(""))
        );
    }

    /**
     * Affects only later product loads; setting it does not start a restore by itself.
     */
    @Override
    public void autoRestoreTransactions(boolean isAuto) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (isAuto ? "enabled" : "disabled"));
        autoRestoreTransactions = isAuto;
    }

    @Override
    public void buyItem(final String productID) {
        MRGSLog.function();
        buyItem(productID, "");
    }

    /**
     * Returns a new ArrayList, so later loads do not change a list already handed out.
     */
    @Override
    @NonNull
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        return new ArrayList<>(products.values());
    }

    /**
     * Null when the SKU is null or not loaded.
     */
    @Override
    public MRGSBillingProduct getProductInfo(final String productID) {
        return getProductInfoInternal(productID).orElse(null);
    }

    /**
     * Availability here only means the library class can be loaded; this is the value every queued
     * availability callback receives.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Maps the purchase response to one outcome. A null response fails with code 1, the
     * user-cancel code goes to the canceled delegate, any other error fails with the library's
     * code and message, and a response without a JSON object fails with code 0. Otherwise the
     * purchase is parsed and passed on for validation; metrics are logged for every outcome except
     * a null response or null JSON.
     */
    public void onPurchasesUpdated(@NonNull final Product item, final GraphResponse response) {
        MRGSLog.function();

        if (response == null) {
            MRGSLog.d(TAG + " Purchase response is null");
            requestFail(MRGSBillingError.facebookError(1, "Purchase response is null"), item);
            return;
        }

        final FacebookRequestError error = response.getError();

        if (error != null) {
            if (error.getErrorCode() == CODE_USER_CANCEL) {
                BillingMetrics.logCanceledEvent();
                userCanceledPurchases(item, error);
            } else {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, failed: " + error);
                BillingMetrics.logFailedEvent();
                requestFail(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), item);
            }
            return;
        }

        final JSONObject jPurchase = response.getJSONObject();
        if (jPurchase == null) {
            MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, jPurchase is null");
            requestFail(MRGSBillingError.facebookError(0, "purchase response is null"), item);
            return;
        }

        BillingMetrics.logPurchasedEvent();

        final Purchase purchase = Purchase.from(jPurchase);
        proceedPurchase(purchase);
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d("Not supported yet for facebook-cloud billing");
    }

    @Override
    public void requestProductsInfo(final MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // An empty request fails at once with code 3, before any availability check.
        if (productsRequest.isEmpty()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    3,
                    "productsRequest with empty products"
            );
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
            return;
        }


        // The cause is null when it comes from onBillingInitComplete, so the fallback error text
        // is used then.
        isBillingAvailable(context, (isAvailable, cause) -> {

            if (isAvailable) {

                new ProductCollector(context, productsRequest)
                        .collect(new Collector.ResultCallback<List<Product>>() {
                            @Override
                            public void onFailed(@NonNull MRGSError error) {
                                callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
                            }

                            @Override
                            public void onSuccess(@NonNull List<Product> data) {


                                // Products are stored before the response is built, so the
                                // delegate, and the auto-restore it may trigger, finds them in the
                                // map.
                                for (Product item : data) {
                                    addProductInfo(item);
                                }
                                List<String> invalidProductsId = new LinkedList<>();
                                //Finding invalid 'productId' items
                                {
                                    Set<String> collectedProductsId = new HashSet<>();
                                    for (Product product : data) {
                                        collectedProductsId.add(product.getSku());
                                    }
                                    // Any requested id the collector did not return is listed as
                                    // invalid; a request for A, B and C answered with A and C
                                    // yields invalid [B].
                                    for (final MRGSPair<String, String> pair : productsRequest.getItems()) {
                                        if (!collectedProductsId.contains(pair.first)) {
                                            invalidProductsId.add(pair.first);
                                        }
                                    }
                                }

                                final BankProductsResponse response = BankProductsResponse.newInstance(data, invalidProductsId);
                                callLoadProductsFinishedDelegate(response);
                            }
                        });

            } else {
                final String errorText = (cause != null) ?
                        cause : "requestProductsInfoWithRequest failed, case service unavailable";
                final MRGSError error = MRGSBillingError.MRGSBillingError(
                        1,
                        errorText
                );
                callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
            }
        });
    }

    /**
     * The server confirmed the receipt: the SKU leaves the verification list and the consume flow
     * starts. An unknown SKU clears the whole list and fails with code 3.
     */
    @Override
    public void requestSuccess(String answer, String productId, MRGSMap params) {
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + answer);
        Optional<Product> result = getProductInfoInternal(productId);
        if (result.isPresent()) {
            productsOnVerification.remove(productId);
            requestSuccess(result.get());
        } else {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + productId);
            productsOnVerification.clear();
            requestFail(error, new BillingProduct(productId));
        }
    }

    /**
     * Needs loaded products, since the collector checks owned purchases against that map; returns
     * silently when none are loaded or when a run is already going.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (isRestoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        // Set before the asynchronous check, so a second call made during the check already sees a
        // run in progress.
        isRestoreTransactionRunning = true;

        isBillingAvailable(context, isAvailable -> {
            if (isAvailable) {

                // Cleared only once availability is confirmed, dropping anything left from an
                // earlier run.
                purchasesToBeRestored.clear();

                new OwnedPurchasesCollector(context, Collections.unmodifiableMap(products))
                        .collect(new Collector.ResultCallback<List<Purchase>>() {
                            @Override
                            public void onFailed(@NonNull MRGSError error) {
                                // No completion report is sent on failure; only the flag is reset,
                                // so a new restore can start.
                                isRestoreTransactionRunning = false;
                                MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
                            }

                            @Override
                            public void onSuccess(@NonNull List<Purchase> data) {
                                purchasesToBeRestored.addAll(data);

                                if (purchasesToBeRestored.isEmpty()) {
                                    MRGSLog.d("restoreTransaction list is empty");
                                    isRestoreTransactionRunning = false;
                                    callTransactionRestoreComplete();
                                } else {
                                    // Each purchase goes through the normal completion path, and
                                    // its success or failure report drains the queue toward the
                                    // end of the run.
                                    for (Purchase purchase : purchasesToBeRestored) {
                                        proceedPurchase(purchase);
                                    }
                                }
                            }
                        });
            } else {
                isRestoreTransactionRunning = false;
                MRGSLog.d("restoreTransaction failed, case service unavailable");
            }
        });
    }


    /**
     * A null delegate empties the Optional, turning every later report into a no-op.
     */
    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    /**
     * The public form drops the cause; a null callback starts no check.
     */
    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        if (callback != null) {
            isBillingAvailable(context, (isAvailable, cause) -> callback.onAvailable(isAvailable));
        }
    }


    /**
     * Callers during one check share one onReady request: each callback is queued and all are
     * answered together in onBillingInitComplete. For example, two calls before readiness add two
     * callbacks, but only the first starts onReady.
     */
    private void isBillingAvailable(@NonNull Context context, BiConsumer<Boolean, String> callback) {
        if (callback == null) {
            return;
        }

        synchronized (checkBillingCallbacks) {
            checkBillingCallbacks.add(callback);
        }

        if (!isBillingAvailableRunning) {
            isBillingAvailableRunning = true;
            InAppPurchaseLibrary.onReady(context, new FacebookBillingCallback(this));
        }
    }

    /**
     * Answers every caller that waits for the availability check, and lets the next call start a
     * new one.
     */
    private void onBillingInitComplete() {
        // Copy, clear and flag reset happen together under the lock. The callbacks then run
        // outside it, so one that calls isBillingAvailable again can take the lock and start a
        // fresh onReady.
        final List<BiConsumer<Boolean, String>> callbacks;
        synchronized (checkBillingCallbacks) {
            callbacks = new ArrayList<>(checkBillingCallbacks);
            checkBillingCallbacks.clear();
            isBillingAvailableRunning = false;
        }
        final boolean isAvailable = isBillingAvailable(context);
        for (BiConsumer<Boolean, String> callback : callbacks) {
            callback.accept(isAvailable, null);
        }
    }

    /**
     * The player's purchases, read to consume the validated one (FacebookProductCallback).
     */
    static void onOwnedPurchasesResponse(@NonNull FacebookCloudBilling billing, @NonNull Product item, @NonNull GraphResponse response) {
        // A library error fails the purchase with the library's code and message.
        final FacebookRequestError error = response.getError();
        if (error != null) {
            billing.requestFail(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), item);
            return;
        }
        final JSONArray owned = response.getJSONArray();
        // A null array counts as empty. Only the first owned purchase whose token matches the one
        // saved in purchaseComplete is consumed; no match fails with code 1.
        for (int index = 0; owned != null && index < owned.length(); index++) {
            final JSONObject purchase = owned.optJSONObject(index);
            if (purchase != null && item.purchaseToken.equals(MRGSJson.optString(purchase, "purchaseToken"))) {
                billing.consumeBoughtItemAsync(item, Purchase.from(purchase));
                return;
            }
        }
        billing.requestFail(MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."), item);
    }

    /**
     * The answer to the consume of the validated purchase (FacebookPurchaseCallback).
     */
    static void onConsumeResponse(@NonNull FacebookCloudBilling billing, @NonNull Product item,
                                  @NonNull Purchase purchase, @NonNull GraphResponse response) {
        final FacebookRequestError error = response.getError();
        if (error != null) {
            billing.requestFail(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), item);
        } else {
            // On success the parked result is removed, so a second consume answer for the same SKU
            // finds nothing and reports nothing.
            billing.callPurchaseSuccessfulDelegate(Optional.ofNullable(billing.purchaseResults.remove(item.getSku())));
        }
    }

    /**
     * Told when the daemon is ready to take billing requests.
     */
    interface BillingInitListener {
        /**
         * The listener field implements this with a method reference to onBillingInitComplete.
         */
        void onBillingInitComplete();
    }

    @Override
    public void buyItem(final String productID, final String developerPayload) {
        MRGSLog.function();
        // A null SKU fails at once with code 3 and no product.
        if (productID == null) {
            final String errorText = "Sku can not be null";
            requestFail(MRGSBillingError.MRGSBillingError(3, errorText), null);
            return;
        }
        buyItemInternal(new MRGSBankPurchaseRequest(productID, developerPayload));
    }

    @Override
    public void buyItem(final MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            final String errorText = "MRGSBankPurchaseRequest can not be null";
            requestFail(MRGSBillingError.MRGSBillingError(3, errorText), null);
            return;
        }
        buyItemInternal(purchaseRequest);
    }

    /**
     * Checks run in order: unknown SKU (code 3), no Activity (code 1), no current user (code 2),
     * oversized payload (code 1); only then is the payload stored and availability checked. The
     * request is recorded before any check, so even a rejected request becomes requestFail's
     * fallback SKU.
     */
    private void buyItemInternal(@NonNull final MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        currentPurchaseRequest = Optional.of(purchaseRequest);
        Activity activity = MRGService.getInstance().getCurrentActivity();

        final Optional<Product> result = getProductInfoInternal(purchaseRequest.getProductId());
        if (!result.isPresent()) {
            final String errorText = "Invalid SKU: " + purchaseRequest.getProductId();
            requestFail(MRGSBillingError.MRGSBillingError(3, errorText), new BillingProduct(purchaseRequest.getProductId()));
            return;
        }

        final Product product = result.get();

        if (activity == null) {
            final String errorText = "[MRGS] BuyItem: activity is null";
            requestFail(MRGSBillingError.MRGSBillingError(1, errorText), product);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            final String errorText = "[MRGS] BuyItem: current user is unknown! Payment is not available!";
            requestFail(MRGSBillingError.MRGSBillingError(2, errorText), product);
            return;
        }

        final String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);

        // The limit is in bytes of the platform charset (UTF-8 on Android), not in characters: 200
        // ASCII letters pass, while 128 two-byte characters make 256 bytes and fail.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            final String errorText = "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)";
            requestFail(MRGSBillingError.MRGSBillingError(1, errorText), product);

            return;
        }

        // Stored before the purchase starts, so the failure, cancel and consumable-receipt paths
        // can read it for this SKU; a later buy of the same SKU replaces it.
        payloads.putPayload(purchaseRequest.getProductId(), developerPayload);

        isBillingAvailable(context, (isAvailable, cause) -> {
            if (isAvailable) {
                final String productToPurchaseSku = product.getSku();


                final String userPayload = purchaseRequest.getDeveloperPayload().orElse(null);

                BillingMetrics.logPurchasingEvent();
                // The SKU comes from the stored Product, and the payload passed to the library is
                // read from the request again, not from the payload storage.
                InAppPurchaseLibrary.purchase(context, productToPurchaseSku, userPayload, new FacebookPurchaseListener(this, product));
            } else {
                // Also clears the restore flag, then fails with code 1 and the cause or a fallback
                // text.
                isRestoreTransactionRunning = false;
                final String errorText = (cause != null) ? cause : "buyItem failed, case service unavailable";

                requestFail(MRGSBillingError.MRGSBillingError(1, errorText), product);
            }
        });
    }

    @Override
    public void redeemPromoCode(String promoCode) {

    }

    /**
     * Server rejection of a receipt: a null productId falls back to the SKU of the last buy
     * request. A known SKU leaves the verification list; an unknown or missing one clears the
     * list, and the failure then carries no product.
     */
    @Override
    public void requestFail(final int answer, final String error, final String productId, final MRGSMap params) {
        String sku = productId;
        if (sku == null) {
            sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : null;
        }
        final Optional<Product> result = getProductInfoInternal(sku);
        if (result.isPresent()) {
            productsOnVerification.remove(sku);
        } else {
            //When product item is not present, removing all
            productsOnVerification.clear();
        }

        requestFail(MRGSBillingError.MRGSBillingError(answer, error),
                (result.isPresent()) ? result.get() : null
        );
    }

    private void requestSuccess(@NonNull final Product item) {
        MRGSLog.function(true);
        consumeBoughtItemAsync(item);
    }

    /**
     * Sent as the billing field of every receipt check built in sendRequestToServer.
     */
    @Override
    public String getBillingName() {
        return "facebook-cloud";
    }
}
