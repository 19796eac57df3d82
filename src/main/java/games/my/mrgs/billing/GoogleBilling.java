/*
 * Runs Google Play purchases for the MRGS billing API: it connects a BillingClient, loads product
 * details into a cache, launches purchase and subscription-change flows, and turns the client's
 * purchase updates into delegate callbacks. Requests made before the client is ready are queued
 * and run on the UI thread once setup finishes. A purchased item is sent for receipt verification.
 * When requestSuccess reports the answer, the item is consumed or acknowledged, and only then is
 * the success result parked under its sku reported. Products must be loaded with
 * requestProductsInfo before buying or restoring, because both look skus up in the cache.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.TransactionRecord;
import games.my.mrgs.billing.internal.TransactionStorage;
import games.my.mrgs.billing.internal.google.OwnedPurchasesCollector;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Registered with its own BillingClient as the purchases listener and passed to startConnection as
 * the state listener, so both purchase results and connection state arrive here.
 */
final class GoogleBilling extends MRGSBilling
        implements BillingStarter, PurchasesUpdatedListener, BillingClientStateListener, OnLifecycleListener, OnPurchaseValidationListener {

    /**
     * The %s is filled with the activity's package name in openSubscriptionManager.
     */
    public static final String PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions?package=%s";

    /**
     * Read after each successful product load; when true, a restore starts right after the
     * delegate has received the products.
     */
    private boolean autoRestoreTransactions;

    @NonNull
    private final BillingClient billingClient;

    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    @NonNull
    private final TransactionStorage transactions = new TransactionStorage();

    /**
     * Volatile because these flags are written from client callbacks and the connection executor,
     * and read on whichever thread issues a request.
     */
    private volatile boolean connected;
    /**
     * Set before startConnection is posted and cleared by the setup callback or a disconnect, so
     * repeated connectToService calls start at most one attempt at a time.
     */
    private volatile boolean connecting;
    /**
     * True from restoreTransaction until the countdown queue empties or nothing is owned; while
     * true, a second restore is ignored and purchase outcomes count down the queue.
     */
    private volatile boolean restoreTransactionRunning;

    /**
     * Product cache keyed by sku, filled only from loaded SKU details; buying, changing and server
     * answers all resolve their skus through it.
     */
    private final Map<String, MRGSGoogleBillingProduct> products = new ConcurrentHashMap<>();

    /**
     * Requests posted while the client was not ready; drained in onBillingSetupFinished.
     */
    private final ConcurrentLinkedQueue<Runnable> googleRequestQueue = new ConcurrentLinkedQueue<>();
    /**
     * Used as a countdown during a restore: each success, failure or pending callback removes one
     * entry, whichever purchase it came from.
     */
    private final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored = new ConcurrentLinkedQueue<>();

    /**
     * This single slot describes the most recent purchase flow. A new flow overwrites it.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * The purchases awaiting the server's answer, by sku.
     */
    private final Map<String, MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResults = new ConcurrentHashMap<>();

    /**
     * A single thread, so startConnection calls run one after another and off the caller's thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Skus whose receipts are in the sending buffer and not yet answered; sendRequestToServer
     * skips a sku listed here, so one sku is never verified twice in parallel.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Developer payload per sku, stored before a flow is launched and read back when the result
     * for that sku is reported.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    /**
     * enablePendingPurchases lets the client deliver purchases in the pending state that
     * purchasePending reports.
     */
    GoogleBilling() {
        MRGSLog.d("MRGSGoogleBilling init");

        BillingClient.Builder builder = BillingClient.newBuilder(MRGService.getAppContext());
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
    }

    /**
     * Runs after the server accepted a non-consumable receipt: it finds the owned purchase for the
     * sku, acknowledges it if needed, records its order for the current user and releases the
     * parked result.
     */
    private void acknowledgeBoughtItemAsync(final MRGSGoogleBillingProduct product) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            // Any type other than subs, a non-consumable for instance, is looked for among the
            // in-app purchases.
            String type = "subs";
            if (!product.type.equals("subs")) {
                type = "inapp";
            }
            billingClient.queryPurchasesAsync(type, (billingResult, list) -> {
                if (billingResult.getResponseCode() != 0) {
                    requestFail(
                            MRGSBillingError.GoogleBillingError(
                            billingResult.getResponseCode(),
                            "queryPurchases with error: " + billingResult
                    ), product);
                    return;
                }

                // The match uses only the first sku of each purchase, so a purchase holding this
                // sku in a later position is not found.
                Optional<Purchase> purchase =
                        MRGSCollections.find(list, product.sku, (purchase1, sku) -> getSkuFromPurchase(purchase1).equals(sku));

                if (!purchase.isPresent()) {
                    requestFail(MRGSBillingError.MRGSBillingError(
                            1, "Couldn't find purchase.")
                            , product
                    );
                    return;
                }

                Purchase ownedPurchase = purchase.get();
                // A purchase without an order id is recorded under an empty id.
                String transactionId =
                        MRGSStringUtils.isNotEmpty(ownedPurchase.getOrderId()) ? ownedPurchase.getOrderId() : "";
                String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                // The record pairs order id and user id; purchaseComplete checks the same pair to
                // skip verification for an order already handled.
                TransactionRecord currentTransaction = new TransactionRecord(transactionId, userId);

                // An acknowledged purchase needs no second acknowledge call, but the record and
                // the success callback still follow.
                if (ownedPurchase.isAcknowledged()) {
                    transactions.write(currentTransaction);
                    // The result reported here is the one parked by purchaseComplete for this sku. If
                    // there is none, no success callback is made.
                    callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.remove(product.sku)));
                } else {
                    AcknowledgePurchaseParams.Builder acknowledgeBuilder = AcknowledgePurchaseParams.newBuilder();
                    acknowledgeBuilder.setPurchaseToken(ownedPurchase.getPurchaseToken());
                    AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgeBuilder.build();
                    // The record and callback wait for the acknowledgement; on any other code the
                    // failure is reported and the parked result stays in purchaseResults.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, response -> {
                        if (response.getResponseCode() == 0) {
                            transactions.write(currentTransaction);
                            callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.remove(product.sku)));
                        } else {
                            requestFail(MRGSBillingError.GoogleBillingError(
                                    response.getResponseCode(),
                                    "onAcknowledgePurchaseResponse with error: " + response
                            ), product);
                        }
                    });
                }

            });
        });
    }

    /**
     * Replaces any cached product with the same sku, so a reload refreshes its details.
     */
    void addProductInfo(MRGSGoogleBillingProduct product) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);
        products.put(product.getSku(), product);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Checks run in this order: known sku, current activity, signed-in user, payload size; each
     * failure goes to requestFail and stops. The request is made current before any check, so
     * failure and cancel reports can name its product.
     */
    private void buyItemInternal(@NonNull MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        currentPurchaseRequest = Optional.of(purchaseRequest);

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        Optional<MRGSGoogleBillingProduct> productOpt = getProductInfoInternal(purchaseRequest.getProductId());

        if (!productOpt.isPresent()) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + purchaseRequest.getProductId()),
                    new BillingProduct(purchaseRequest.getProductId())
            );
            return;
        }

        final MRGSGoogleBillingProduct product = productOpt.get();

        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1
                    , "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        Optional<String> currentUserIdOpt = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!currentUserIdOpt.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), product);
            return;
        }

        // Length is counted in bytes of the platform default charset, UTF-8 on Android: 255 ASCII
        // characters pass, while 128 two-byte characters make 256 bytes and are rejected.
        String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }

        // Stored before the flow starts because the result comes later through onPurchasesUpdated,
        // which reads the payload back by sku.
        payloads.putPayload(purchaseRequest.getProductId(), developerPayload);

        // Runs now on the UI thread if the client is ready, otherwise after the next setup
        // finishes.
        executeServiceRequest(() -> {
            BillingMetrics.logPurchasingEvent();
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setSkuDetails(product.getSkuDetails());

            // Without an explicit account id, a hash of the current user id made by MRGS.md5 is
            // sent instead; an empty user id leaves the account id unset.
            String b2oAccountId = purchaseRequest.getObfuscatedAccountId();
            if (MRGSStringUtils.isEmpty(b2oAccountId)) {
                b2oAccountId = MRGSStringUtils.isNotEmpty(currentUserIdOpt.get()) ? MRGS.md5(currentUserIdOpt.get()) : null;
            }

            if (MRGSStringUtils.isNotEmpty(b2oAccountId)) {
                MRGSLog.vp("setObfuscatedAccountId: " + b2oAccountId);
                builder.setObfuscatedAccountId(b2oAccountId);
            }

            // A profile id is attached only together with an account id.
            if (MRGSStringUtils.isNotEmpty(b2oAccountId) && MRGSStringUtils.isNotEmpty(purchaseRequest.getObfuscatedProfileId())) {
                MRGSLog.vp("setObfuscatedProfileId: " + purchaseRequest.getObfuscatedProfileId());
                builder.setObfuscatedProfileId(purchaseRequest.getObfuscatedProfileId());
            }

            // Only a launch error is handled here; the outcome of a launched flow arrives in
            // onPurchasesUpdated.
            BillingResult responseCode = billingClient.launchBillingFlow(activity, builder.build());
            if (responseCode.getResponseCode() != 0) {
                String message;
                String debugMessage = responseCode.getDebugMessage();
                if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                    message = "launchBillingFlow with debugMessage: " + debugMessage;
                } else {
                    message = "launchBillingFlow with responseCode: " + responseCode.getResponseCode();
                }
                requestFail(MRGSBillingError.GoogleBillingError(responseCode.getResponseCode(), message), product);
            }
        });
    }

    /**
     * Delegate calls are posted to the UI thread. The auto-restore starts after the delegate has
     * seen the products, because restoreTransaction returns early while the cache is empty.
     */
    void callLoadProductsFinishedDelegate(
            @NonNull final MRGSBillingEntities.MRGSBankProductsResponse productsResponse
    ) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(productsResponse);
            }
            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    /**
     * A failed load never starts the auto-restore.
     */
    void callLoadProductsFinishedFailedDelegate(
            @NonNull final MRGSBillingEntities.MRGSBankProductsResponse productsResponse
    ) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(productsResponse);
            }
        });
    }

    /**
     * Unlike the other purchase outcomes, a cancellation does not count down a running restore.
     */
    private void callPurchaseCanceledDelegate(
            @NonNull final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult
    ) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(purchaseResult);
            }
        });
    }

    /**
     * Counts down a running restore after the delegate is told, inside the same UI-thread post.
     */
    private void callPurchaseFailedDelegate(
            @NonNull final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult
    ) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(purchaseResult);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchasePendingDelegate(
            @NonNull final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult
    ) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceivePendingPurchase(purchaseResult);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * An empty result, meaning nothing was parked for the sku, ends here with no delegate call and
     * no restore countdown.
     */
    private void callPurchaseSuccessfulDelegate(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> optPurchaseResult) {
        if (!optPurchaseResult.isPresent()) return;
        final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = optPurchaseResult.get();

        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * Runs on the UI thread after each success, failure or pending outcome. Example: a restore of
     * three purchases queues three entries; the third outcome empties the queue, clears the flag
     * and sends the completion callback. Outside a restore it does nothing.
     */
    private void callTransactionRestoreCompleteIfNeed() {
        if (restoreTransactionRunning) {
            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    /**
     * Both the new and the old sku must be in the product cache; if either is missing, a failure
     * with no product is reported. The payload is written onto the cached new product, where
     * changeItemInternal reads it.
     */
    private void changeItem(
            final String sku,
            final String oldSku,
            final String developerPayload
    ) {
        MRGSLog.function();
        Optional<MRGSGoogleBillingProduct> itemOptional = getProductInfoInternal(sku);
        Optional<MRGSGoogleBillingProduct> oldItemOptional = getProductInfoInternal(oldSku);

        if (!itemOptional.isPresent() || !oldItemOptional.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }

        MRGSGoogleBillingProduct newItem = itemOptional.get();
        MRGSGoogleBillingProduct oldItem = oldItemOptional.get();
        newItem.developerPayload = developerPayload;
        changeItemInternal(newItem, oldItem);
    }

    /**
     * Replaces a subscription: it finds the owned subscription for the old sku to get its purchase
     * token, then launches a flow for the new sku that carries that token. Each step's error is
     * reported against the product involved in that step.
     */
    private void changeItemInternal(final MRGSGoogleBillingProduct newPurchase,
                                    final MRGSGoogleBillingProduct oldPurchase) {

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null")
                    , newPurchase);
            return;
        }

        // Set only after the activity check, so a missing activity leaves the previous current
        // request in place.
        currentPurchaseRequest = Optional.of(
                new MRGSBillingEntities.MRGSBankPurchaseRequest(newPurchase.getSku(), newPurchase.developerPayload));

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), newPurchase);
            return;
        }

        if (newPurchase.developerPayload != null && newPurchase.developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] ChangeItem: developerPayload length exceeded (MAX 255)"), newPurchase);
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The owned-purchase query runs on a background thread; the flow launch is then
                // posted back to the UI thread through executeServiceRequest.
                MRGSThreadUtil.invokeInBackground(() -> billingClient.queryPurchasesAsync(
                        "subs",
                        (billingResult, list) -> {
                            if (billingResult.getResponseCode() != 0) {
                                MRGSError error = MRGSBillingError.GoogleBillingError(
                                        billingResult.getResponseCode(),
                                        "queryPurchases with error: " + billingResult);
                                requestFail(error, oldPurchase);
                                return;
                            }

                            // Unlike getSkuFromPurchase, this match accepts the old sku at any
                            // position in the purchase's sku list.
                            Optional<Purchase> purchaseOpt =
                                    MRGSCollections.find(list, oldPurchase.sku, (ownedPurchase, sku1) -> ownedPurchase.getSkus().contains(sku1));

                            if (!purchaseOpt.isPresent()) {
                                MRGSError error = MRGSBillingError.MRGSBillingError(3,
                                        "queryPurchases cannot return purchase token for old subscription");
                                requestFail(error, oldPurchase);
                                return;
                            }

                            Purchase forChange = purchaseOpt.get();

                            // The payload is stored only once the old subscription is found, and
                            // under the new sku, whose result is the one that will arrive.
                            payloads.putPayload(newPurchase.getSku(), newPurchase.developerPayload);
                            executeServiceRequest(() -> {
                                BillingFlowParams.SubscriptionUpdateParams.Builder replacementBuilder =
                                        BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                                // The old purchase token tells the store which subscription the
                                // new one replaces.
                                replacementBuilder.setOldSkuPurchaseToken(forChange.getPurchaseToken());
                                replacementBuilder.setReplaceSkusProrationMode(1);

                                BillingFlowParams.SubscriptionUpdateParams updateParams = replacementBuilder.build();
                                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                                builder.setSkuDetails(newPurchase.getSkuDetails());
                                BillingFlowParams flowParams = builder.setSubscriptionUpdateParams(updateParams).build();

                                BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);
                                if (responseCode.getResponseCode() != 0) {
                                    MRGSError error = MRGSBillingError.GoogleBillingError(responseCode.getResponseCode(),
                                            "launchBillingFlow with error: " + responseCode);
                                    requestFail(error, newPurchase);
                                }
                            });
                        }
                ));
            }
        });
    }

    /**
     * Calls made while connected or connecting are ignored. An exception from startConnection
     * becomes a failed setup result carrying its message, or a default text, so
     * onBillingSetupFinished still clears the connecting flag and drains the queue.
     */
    private void connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=" + connected + " connecting=" + connecting);
        if (!connected && !connecting) {
            connecting = true;
            Log.d("MRGSGoogleBilling", "startConnection");
            executor.execute(() -> {
                try {
                    billingClient.startConnection(GoogleBilling.this);
                } catch (Exception e) {
                    Log.e("MRGSGoogleBilling", "connection failed: " + e);
                    String message = e.getMessage();
                    if (MRGSStringUtils.isEmpty(message)) {
                        message = "Couldn't make the billing connection";
                    }
                    onBillingSetupFinished(BillingResult.newBuilder()
                            .setResponseCode(6)
                            .setDebugMessage(message)
                            .build());
                }
            });
        }
    }

    /**
     * Runs after the server accepted a consumable's receipt: it finds the owned in-app purchase by
     * its first sku and consumes its token, which lets the item be bought again. Unlike the
     * acknowledge path, it writes no transaction record.
     */
    private void consumeBoughtItemAsync(final MRGSGoogleBillingProduct product) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() ->
                billingClient.queryPurchasesAsync("inapp", (billingResult, list) -> {
            if (billingResult.getResponseCode() != 0) {
                requestFail(MRGSBillingError.GoogleBillingError(
                        billingResult.getResponseCode(),
                        "queryPurchases with debugMessage: " + billingResult
                ), product);
                return;
            }

            Optional<Purchase> purchase =
                    MRGSCollections.find(list, product.sku, (purchase1, sku) -> getSkuFromPurchase(purchase1).equals(sku));

            if (!purchase.isPresent()) {
                requestFail(MRGSBillingError.MRGSBillingError(
                        1, "Couldn't find purchase."), product);
                return;
            }
            ConsumeParams.Builder consumeBuilder = ConsumeParams.newBuilder();
            consumeBuilder.setPurchaseToken(purchase.get().getPurchaseToken());
            ConsumeParams consumeParams = consumeBuilder.build();

            // Only a successful consume releases the parked result; a failed one leaves it in
            // purchaseResults.
            billingClient.consumeAsync(consumeParams, (response, token) -> {
                if (response.getResponseCode() == 0) {
                    callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.remove(product.sku)));
                } else {
                    requestFail(MRGSBillingError.GoogleBillingError(
                            response.getResponseCode(),
                            "consumeAsync with error: " + response
                    ), product);
                }
            });
        }));
    }

    /**
     * Either posts the request to the UI thread at once, or queues it and starts a connection;
     * queued requests are posted when setup finishes, whatever its outcome.
     */
    private void executeServiceRequest(final Runnable runnable) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.runOnUiThread(runnable);
        } else {
            googleRequestQueue.add(runnable);
            connectToService();
        }
    }

    @NonNull
    public static GoogleBilling newInstance() {
        return new GoogleBilling();
    }

    /**
     * Метод получения информации о продукте по идентификатору.
     * @param sku - продукт
     * @return объект, содержащий информацию о продукте, пустой Optional если продукт не найден
     */
    private Optional<MRGSGoogleBillingProduct> getProductInfoInternal(String sku) {
        MRGSLog.function();
        // The null check is needed because ConcurrentHashMap rejects null keys; with no current
        // request, a null sku simply yields empty.
        if (sku != null && products.containsKey(sku)) {
            MRGSGoogleBillingProduct product = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + product);
            return Optional.ofNullable(product);
        }
        MRGSLog.d("getProductInfoInternal item is: " + null);
        return Optional.empty();
    }

    /**
     * Takes the first entry of getSkus(). It throws IndexOutOfBoundsException if that list is empty.
     */
    private String getSkuFromPurchase(Purchase purchase) {
        return purchase.getSkus().get(0);
    }

    /**
     * Requires both the flag set by a successful setup and the client's own ready state.
     */
    private boolean isBillingAvailable() {
        boolean result = connected && billingClient.isReady();
        MRGSLog.d("isBillingAvailable: " + result);
        return result;
    }

    /**
     * Writes the raw purchase fields only through the verbose log channel.
     */
    private void logPurchase(
            final String skuDetails,
            final String purchaseData,
            final String dataSignature,
            final String developerPayload) {
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("purchaseInfo = " + skuDetails);
        MRGSLog.vp("payload = " + developerPayload);
    }

    /**
     * Routes by purchase state: purchased goes to verification, pending to the pending callback
     * and unspecified to a failure. Any other value is ignored and produces no callback.
     */
    private void proceedPurchase(final @NonNull Purchase purchase) {
        MRGSLog.function();
        switch (purchase.getPurchaseState()) {
            case 1:
                purchaseComplete(purchase);
                break;
            case 2:
                purchasePending(purchase);
                break;
            case 0:
                requestFail(MRGSBillingError.MRGSBillingError(
                        0, "proceedPurchase UNSPECIFIED_STATE"),
                        getProductInfo(getSkuFromPurchase(purchase)));
        }
    }

    private void proceedPurchasesAsync(final List<Purchase> purchases) {
        MRGSLog.function();
        // The list is copied before the background task starts, so later changes to the caller's
        // list do not alter which purchases are handled.
        final LinkedList<Purchase> purchasesToProceed = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(() -> {
            for (Purchase purchase : purchasesToProceed) {
                proceedPurchase(purchase);
            }
        });
    }

    /**
     * With purchases, each one fails with the same code and message, against its cached product or
     * a bare product holding only its sku. Without purchases, the failure names the current
     * request's product, or no product if it is not cached.
     */
    private void proceedPurchasesError(
            Optional<List<Purchase>> currentPurchases,
            int responseCode,
            String debugMessage) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + debugMessage);
        if (currentPurchases.isPresent()) {
            for (final Purchase currentPurchase : currentPurchases.get()) {
                MRGSError error = MRGSBillingError.GoogleBillingError(responseCode, debugMessage);
                Optional<MRGSGoogleBillingProduct> productOpt = getProductInfoInternal(getSkuFromPurchase(currentPurchase));
                requestFail(error, productOpt.isPresent() ? productOpt.get() : new BillingProduct(getSkuFromPurchase(currentPurchase)));
            }
        } else {
            // With no current request, the empty sku finds no product, so the failure carries a
            // null product.
            Optional<MRGSGoogleBillingProduct> productOpt = getProductInfoInternal(currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "");
            requestFail(MRGSBillingError.GoogleBillingError(responseCode, debugMessage),
                    productOpt.isPresent() ? productOpt.get() : null);
        }
    }

    private void proceedRequestQueue() {
        // The queue is drained one request at a time, so each pending request is posted once, in
        // insertion order, and one added meanwhile is not lost.
        LinkedList<Runnable> linkedList = new LinkedList<>();
        Runnable queued;
        while ((queued = googleRequestQueue.poll()) != null) {
            linkedList.add(queued);
        }
        while (!linkedList.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(linkedList.poll());
        }
    }

    /**
     * Handles the purchased state: logs the purchase, sends it to the tracker, fills the cached
     * product with order id, raw result and token, then reports success at once or parks the
     * result and sends the receipt. An uncached sku fails with a null product, since
     * getProductInfo returns null for it.
     */
    private void purchaseComplete(final @NonNull Purchase purchase) {
        MRGSLog.function();
        Optional<MRGSGoogleBillingProduct> productOpt = getProductInfoInternal(getSkuFromPurchase(purchase));
        if (productOpt.isPresent()) {
            final MRGSGoogleBillingProduct product = productOpt.get();

            final String skuDetails = product.getSkuDetailsOriginalJson();
            final String purchaseData = purchase.getOriginalJson();
            final String dataSignature = purchase.getSignature();
            // A missing payload becomes an empty string here.
            final String developerPayload = payloads.getPayload(getSkuFromPurchase(purchase)).orElse("");

            logPurchase(skuDetails, purchaseData, dataSignature, developerPayload);
            // send to metrics
            sendPurchaseToTracker(skuDetails, purchaseData, dataSignature);

            final BankTransaction transaction = BankTransaction.fromPurchase(purchase);

            // These fields are written on the shared cached object, so a later purchase of the
            // same sku overwrites them; sendRequestToServer reads transactionId from here.
            product.transactionId = transaction.getTransactionId();
            product.rawPurchaseInfo = transaction.getRawPurchaseResult();
            product.purchaseToken = purchase.getPurchaseToken();

            Optional<MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResult = Optional.of(
                    new BankPurchaseResult(product.getSku(), product, transaction, developerPayload));

            // An order already recorded for this user, by the acknowledge path, is reported as
            // successful without a second server verification. Otherwise the result is parked
            // under its sku until the server answers.
            if (transactions.isExist(
                    transaction.getTransactionId(),
                    MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))) {
                callPurchaseSuccessfulDelegate(purchaseResult);
            } else {
                purchaseResults.put(product.getSku(), purchaseResult.get());
                sendRequestToServer(purchase, product, developerPayload);
            }
        } else {
            requestFail(MRGSBillingError.MRGSBillingError(
                    3, "purchaseComplete failed, cause."
                            + " Couldn't find product in cache."),
                    getProductInfo(getSkuFromPurchase(purchase)));
        }
    }

    /**
     * Pending purchases are only reported. Nothing is verified, consumed or acknowledged until the
     * purchase returns in the purchased state through proceedPurchase.
     */
    private void purchasePending(final @NonNull Purchase purchase) {
        BankTransaction transaction = BankTransaction.fromPurchase(purchase);
        Optional<MRGSGoogleBillingProduct> productOpt = getProductInfoInternal(getSkuFromPurchase(purchase));
        final MRGSBillingProduct product = productOpt.isPresent() ? productOpt.get() : new BillingProduct(getSkuFromPurchase(purchase));
        final String developerPayload = payloads.getPayload(getSkuFromPurchase(purchase)).orElse("");

        callPurchasePendingDelegate(new BankPurchaseResult(getSkuFromPurchase(purchase), product, transaction, developerPayload));
    }

    private void sendPurchaseToTracker(
            final String skuDetails,
            final String purchaseData,
            final String dataSignature) {
        MRGSMobTrackingDispatcher.dispatchPurchase(skuDetails, purchaseData, dataSignature);
    }

    /**
     * Builds a receipt-check request from the purchase, the cached product and the payload, and
     * adds it to the sending buffer; requestSuccess and the four-argument requestFail later take
     * the sku off the verification list.
     */
    private void sendRequestToServer(
            final Purchase purchase,
            final MRGSGoogleBillingProduct product,
            final String developerPayload
    ) {
        // A sku already awaiting an answer is not sent again; the result just parked for it
        // replaces the earlier one and waits for the answer already in flight.
        if (productsOnVerification.contains(getSkuFromPurchase(purchase))) return;

        // The receipt is a JSON object holding the signature and the original purchase JSON.
        final String transactionReceipt = MRGSJson.stringWithMap(
                new MRGSMap()
                        .addObject("signature", purchase.getSignature())
                        .addObject("data", purchase.getOriginalJson()));

        final String skuDetails = product.getSkuDetailsOriginalJson();
        final String purchaseData = purchase.getOriginalJson();
        final String dataSignature = purchase.getSignature();

        final MRGSRequest.BankCheckReceipt params2Send =
                new MRGSRequest.BankCheckReceipt(false);
        params2Send
                .setGooglePurchaseInfo(skuDetails, purchaseData, dataSignature);

        // The value is scaled by one millionth, so 4990000 becomes 4.99. Both a positive value and
        // a non-empty currency code are required, otherwise the cached product.price is sent.
        if (product.getSkuDetails().getPriceAmountMicros() > 0 && !MRGSStringUtils.isEmpty(product.getSkuDetails().getPriceCurrencyCode())) {
            params2Send.setPrice(product.getSkuDetails().getPriceAmountMicros() * 0.000001d, product.getSkuDetails().getPriceCurrencyCode());
        } else {
            params2Send.setPrice(product.price);
        }

        params2Send.setProductDescription(product.description)
                .setProductTitle(product.title)
                .setProductSku(product.sku)
                .setTransactionReceipt(transactionReceipt)
                .setTransactionId(product.transactionId)
                .setDeveloperPayload(developerPayload)
                .setQuantity(purchase.getQuantity())
                .setBilling(this.getBillingName());

        // For consumables, the user comes from what the payload storage holds for the sku, with
        // the current user as fallback; every other type uses the current user or an empty string.
        if (product.type.equals("cons")) {
            params2Send.setUserId(payloads.retrieveUserFromPayload(getSkuFromPurchase(purchase))
                    .orElse(MRGSUsers.getInstance()
                            .getCurrentUserIdOptional()
                            .orElse("")));
        } else {
            params2Send.setUserId(
                    MRGSUsers
                            .getInstance()
                            .getCurrentUserIdOptional()
                            .orElse("")
            );
        }

        // A purchase with no order id is flagged as promo.
        if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
            params2Send.setPromoFlag(true);
        }
        if (product.hasIntroductoryPrice()) {
            // The same one-millionth scaling applies here: 990000 becomes 0.99. Without a usable
            // value and currency code, the introductory price text is sent as is.
            if (product.getSkuDetails().getIntroductoryPriceAmountMicros() > 0 && !MRGSStringUtils.isEmpty(product.getSkuDetails().getPriceCurrencyCode())) {
                params2Send.addOfferPrice(product.getSkuDetails().getIntroductoryPriceAmountMicros() * 0.000001d, product.getSkuDetails().getPriceCurrencyCode());
            } else {
                params2Send.addOfferPrice(product.getSkuDetails().getIntroductoryPrice());
            }

        }

        params2Send.setProductType(product.type);

        MRGSLog.d("billing params2Send = " + params2Send.build());
        // The sku is marked only after the request is fully built, just before it is buffered.
        productsOnVerification.add(getSkuFromPurchase(purchase));
        MRGSTransferManager.addToSendingBuffer(params2Send);
    }

    /**
     * With a purchase list, each purchase gets a cancel callback with its transaction and stored
     * payload. Without one, the cancel names the current request's sku, or an empty sku and null
     * product when none is current, and carries a code-0 error.
     */
    private void userCanceledPurchases(final Optional<List<Purchase>> currentPurchases) {
        MRGSLog.function();
        if (currentPurchases.isPresent()) {
            for (final Purchase currentPurchase : currentPurchases.get()) {
                final String sku = getSkuFromPurchase(currentPurchase);
                final BankTransaction transaction = BankTransaction.fromPurchase(currentPurchase);
                final Optional<MRGSGoogleBillingProduct> itemOptional = getProductInfoInternal(sku);
                final MRGSBillingProduct product = itemOptional.isPresent() ? itemOptional.get() : new BillingProduct(sku);
                final String payload = payloads.getPayload(sku).orElse("");
                callPurchaseCanceledDelegate(new BankPurchaseResult(product.getSku(), product, transaction, payload));
            }
        } else {
            MRGSBillingProduct billingProduct = currentPurchaseRequest.isPresent() ?
                    new BillingProduct(currentPurchaseRequest.get().getProductId()) : null;

            String sku = billingProduct != null ? billingProduct.getSku() : "";
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    0,
                    "User canceled purchase"
            );

            Optional<String> payloadOpt = currentPurchaseRequest.isPresent() ?
                    currentPurchaseRequest.get().getDeveloperPayload() : Optional.of("");

            // Both a null and an empty Optional fall back to an empty payload, so the result
            // always carries a string.
            payloadOpt = payloadOpt == null || !payloadOpt.isPresent() ? Optional.of("") : payloadOpt;

            callPurchaseCanceledDelegate(new BankPurchaseResult(sku, billingProduct, error, payloadOpt.get()));
        }
    }

    @Override
    public void autoRestoreTransactions(boolean isAutoRestore) {
        MRGSLog.d("autoRestoreTransactions is " + (isAutoRestore ? "enabled" : "disabled"));
        this.autoRestoreTransactions = isAutoRestore;
    }

    /**
     * Passes an empty payload rather than null, so an empty string is what gets stored for the
     * sku.
     */
    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        buyItem(sku, "");
    }

    /**
     * A snapshot copy; later loads do not change the returned list.
     */
    @Override
    @NonNull
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        return new ArrayList<MRGSBillingProduct>(products.values());
    }

    /**
     * Returns null when the sku is null or not loaded.
     */
    @Override
    public MRGSBillingProduct getProductInfo(String product) {
        return getProductInfoInternal(product).orElse(null);
    }

    @NonNull
    @Override
    public String getBillingName() {
        return "google";
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        return isBillingAvailable();
    }

    /**
     * Only the flags are reset here; no reconnect starts until a request is queued or onStart
     * runs.
     */
    @Override
    public void onBillingServiceDisconnected() {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");
        connecting = false;
        connected = false;
    }

    /**
     * Also reached with a synthetic failure result when startConnection throws. The queue is
     * drained on both outcomes, so each queued request runs once instead of waiting for a later
     * connection.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        connecting = false;
        connected = (billingResult.getResponseCode() == 0);
        if (!connected) {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + billingResult.getDebugMessage());
        } else {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished");
        }
        proceedRequestQueue();
    }

    /**
     * Code 0 with a list handles each purchase off the UI thread; code 1 reports a cancel. Any
     * other code, 0 with a null list included, reports a failure using the debug message, or the
     * code when the message is empty.
     */
    @Override
    public void onPurchasesUpdated(
            BillingResult responseCode,
            List<Purchase> currentPurchases) {
        MRGSLog.function();
        if (responseCode.getResponseCode() == 0 && currentPurchases != null) {
            BillingMetrics.logPurchasedEvent();
            proceedPurchasesAsync(currentPurchases);
        } else if (responseCode.getResponseCode() == 1) {
            BillingMetrics.logCanceledEvent();
            userCanceledPurchases(Optional.ofNullable(currentPurchases));
        } else {
            BillingMetrics.logFailedEvent();
            String message;
            String debugMessage = responseCode.getDebugMessage();
            if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                message = "onPurchasesUpdated with debugMessage: " + debugMessage;
            } else {
                message = "onPurchasesUpdated with responseCode: " + responseCode.getResponseCode();
            }
            proceedPurchasesError(Optional.ofNullable(currentPurchases), responseCode.getResponseCode(), message);
        }
    }

    /**
     * Each start tries to connect; connectToService ignores the call while connected or
     * connecting.
     */
    @Override
    public void onStart() {
        connectToService();
    }

    @Override
    public void onStop() {
        MRGSLog.function();
    }

    /**
     * A null sku fails with no product; any other sku starts a plain purchase.
     */
    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();
        if (sku == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }

        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
    }

    /**
     * A non-null old subscription id turns the request into a subscription change; a null request
     * fails with no product.
     */
    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();
        if (purchaseRequest == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
        } else if (purchaseRequest.getOldSubscriptionId() != null) {
            changeItem(purchaseRequest.getProductId(), purchaseRequest.getOldSubscriptionId(),
                    purchaseRequest.getDeveloperPayload().orElse(null));
        } else {
            buyItemInternal(purchaseRequest);
        }
    }

    /**
     * When the client is ready, the callback gets the answer at once on the caller's thread.
     * Otherwise it is called after the connection attempt, with the availability at that moment,
     * which is false if setup failed.
     */
    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        if (isBillingAvailable()) {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable());
            }
            return;
        }

        executeServiceRequest(() -> MRGSThreadUtil.runOnUiThread(() -> {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable());
            }
        }));
    }

    /**
     * Opens the store's subscription page for this app's package through a view intent.
     */
    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        String url = String.format(PLAY_STORE_SUBSCRIPTION_URL, activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Does nothing when no activity is current.
     */
    @Override
    public void redeemPromoCode(String promoCode) {
        Activity activity = MRGService.getInstance().getCurrentActivity();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/redeem?code=" + promoCode));
        if (activity != null) activity.startActivity(i);
    }

    /**
     * Failure answer for a receipt check. With no identifier, the current request's sku is used. A
     * cached sku is taken off the verification list; an unknown one clears the whole list, so any
     * sku can be sent again.
     */
    @Override
    public void requestFail(int errorCode, String errorMsg, String requestIdent, MRGSMap requestParams) {
        if (requestIdent == null) {
            requestIdent = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : null;
        }

        Optional<MRGSGoogleBillingProduct> productOpt = getProductInfoInternal(requestIdent);
        if (productOpt.isPresent()) {
            productsOnVerification.remove(requestIdent);
        } else {
            productsOnVerification.clear();
        }

        requestFail(
                MRGSBillingError.MRGSBillingError(errorCode, errorMsg),
                 productOpt.isPresent() ? productOpt.get() : null);
    }

    /**
     * Every failure ends here: it is logged, its text is sent through the pay log, and a failed
     * result is reported with the product's sku, a transaction built from the product and the
     * stored payload. A null product gives an empty sku.
     */
    private void requestFail(MRGSError error, MRGSBillingProduct product) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        String sku = product != null ? product.getSku() : "";
        MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(product);
        Optional<String> payloadOpt = payloads.getPayload(product != null ? product.getSku() : null);
        callPurchaseFailedDelegate(new BankPurchaseResult(sku, product, transaction, error, payloadOpt.orElse("")));
    }

    /**
     * An empty request fails at once with code 3. Otherwise the collector queries details once the
     * client is ready, and each product is cached before the delegate is told, so a purchase
     * started from that callback finds it.
     */
    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        if (productsRequest.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(
                    BankProductsResponse.newInstance(
                        MRGSBillingError.MRGSBillingError(3,
                                "productsRequest with empty products")));
        } else {
            executeServiceRequest(() -> new SkuDetailsCollector(productsRequest, billingClient, new SkuDetailsCollector.MRGSSkuDetailsListener() {
                @Override
                public void onSkuDetailsResponse(List<MRGSGoogleBillingProduct> items) {
                    for (MRGSGoogleBillingProduct item: items) {
                        addProductInfo(item);
                    }
                    callLoadProductsFinishedDelegate(BankProductsResponse.newInstance(items));
                }

                @Override
                public void onSkuDetailsError(MRGSError error) {
                    callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
                }
            }).collect());
        }
    }

    /**
     * Success answer for a receipt check. With no identifier, the sku is recovered from the
     * purchase info stored under SENDING_PARAMS and GOOGLE_ITEM. A cached sku leaves the
     * verification list and goes on to consume or acknowledge; an unknown one clears the list and
     * fails.
     */
    @Override
    public void requestSuccess(String response, String requestIdent, MRGSMap requestParams) {
        MRGSLog.function(true);
        MRGSLog.d("MRGSGoogleBilling requestSuccess answer: " + response);
        MRGSMap sendingParams = (MRGSMap) requestParams.get("SENDING_PARAMS");
        if (MRGSStringUtils.isEmpty(requestIdent) && sendingParams != null) {
            String purchaseInfo = (String) sendingParams.get("GOOGLE_ITEM");
            if (!MRGSStringUtils.isEmpty(purchaseInfo)) {
                MRGSBillingProduct product = BillingProduct.createWithPurchaseInfo(purchaseInfo);
                requestIdent = product.getSku();
            }
        }

        Optional<MRGSGoogleBillingProduct> productOpt = getProductInfoInternal(requestIdent);
        if (productOpt.isPresent()) {
            productsOnVerification.remove(requestIdent);
            requestSuccess(productOpt.get());
        } else {
            productsOnVerification.clear();
            requestFail(MRGSBillingError.MRGSBillingError(3
                    , "Unknown sku: " + requestIdent), new BillingProduct(requestIdent));
        }
    }

    /**
     * Products typed cons are consumed; every other type, subscriptions included, is acknowledged.
     */
    private void requestSuccess(MRGSGoogleBillingProduct product) {
        MRGSLog.function(true);
        if (product == null) return;

        if (product.getType().equals("cons")) {
            consumeBoughtItemAsync(product);
        } else {
            acknowledgeBoughtItemAsync(product);
        }
    }

    /**
     * Nothing happens while no products are loaded, and a running restore blocks another. Owned
     * in-app and subscription purchases are collected and each goes through proceedPurchase; the
     * restore ends when the countdown queue empties or when nothing is owned.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        // Set before the request is queued, so a call made while waiting for the connection is
        // ignored too.
        restoreTransactionRunning = true;

        executeServiceRequest(() -> MRGSThreadUtil.invokeInBackground(() -> {
            // Cleared so that entries left from an earlier restore do not distort the countdown.
            purchasesToBeRestored.clear();
            List<String> products = Arrays.asList("inapp", "subs");
            OwnedPurchasesCollector purchasesCollector = OwnedPurchasesCollector.newInstance(billingClient, products);
            purchasesCollector.collect(list -> {
                if (list.isEmpty()) {
                    MRGSLog.d("restoreTransaction list is empty");
                    restoreTransactionRunning = false;
                    callTransactionRestoreComplete();
                    return;
                }
                // All purchases are queued before any is processed, so the countdown starts at the
                // full number of owned purchases.
                purchasesToBeRestored.addAll(list);

                for (Purchase purchase : purchasesToBeRestored) {
                    proceedPurchase(purchase);
                }
            });
        }));
    }

    /**
     * Passing null removes the delegate; callbacks are then dropped.
     */
    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void startConnection() {
        connectToService();
    }

    /**
     * Queries details in at most two rounds, one for in-app skus and one for subscriptions, run
     * one after another; each successful response adds its products and starts the next round.
     * Example: a:cons, b:subs, c:cons gives an inapp round for a and c, then a subs round for b.
     */
    static class SkuDetailsCollector implements SkuDetailsResponseListener {
        private final BillingClient client;
        /**
         * Keeps the type given in the request for each sku, because details are queried only as
         * inapp or subs; a cons sku stays cons.
         */
        private final TreeMap<String, String> skusWithTypes = new TreeMap<>();
        private final Queue<MRGSPair<String, List<String>>> items = new LinkedList<>();
        private final ArrayList<MRGSGoogleBillingProduct> validItems;
        private final MRGSSkuDetailsListener listener;

        SkuDetailsCollector(MRGSBillingEntities.MRGSBankProductsRequest productsRequest, BillingClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;
            validItems = new ArrayList<>(productsRequest.getItems().size());

            ArrayList<String> products = new ArrayList<>();
            ArrayList<String> subs = new ArrayList<>();
            for (MRGSPair<String, String> pair : productsRequest.getItems()) {
                // A sku listed twice keeps the type of its last entry.
                skusWithTypes.put(pair.first, pair.second);
                if ("subs".equals(pair.second)) {
                    subs.add(pair.first);
                } else {
                    products.add(pair.first);
                }
            }

            if (products.size() > 0) {
                items.add(new MRGSPair<>("inapp", products));
            }

            if (subs.size() > 0) {
                items.add(new MRGSPair<>("subs", subs));
            }
        }

        private void fillResult(List<SkuDetails> list) {
            for (SkuDetails item : list) {
                MRGSGoogleBillingProduct product = MRGSGoogleBillingProduct.fromGoogleDetails(item);
                // The type is looked up by the sku the store returned.
                product.type = skusWithTypes.get(item.getSku());
                validItems.add(product);
            }
        }

        /**
         * Each call starts the next round; when none is left, it hands over every product
         * gathered, an empty list if the store returned none.
         */
        void collect() {
            MRGSPair<String, List<String>> dataset = items.poll();
            if (dataset != null) {
                SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
                paramsBuilder.setSkusList(dataset.second);
                paramsBuilder.setType(dataset.first);
                client.querySkuDetailsAsync(paramsBuilder.build(), this);
            } else {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            // An error ends the whole collection: remaining rounds are not queried and products
            // already gathered are not delivered. The error carries code 1, with the real response
            // code in its message.
            if (billingResult.getResponseCode() == 0) {
                fillResult(skuDetailsList);
                collect();
            } else {
                String message = "Error loading skuDetails. Response code: " + billingResult.getResponseCode();
                MRGSLog.error(message);
                listener.onSkuDetailsError(MRGSBillingError.GoogleBillingError(
                        1,
                        message
                ));
            }
        }

        /**
         * Per collection, exactly one of these is called: the full list on success or the first
         * error.
         */
        public interface MRGSSkuDetailsListener {
            void onSkuDetailsResponse(List<MRGSGoogleBillingProduct> items);

            void onSkuDetailsError(MRGSError error);
        }

    }
}
