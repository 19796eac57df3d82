/*
 * Adapts the Amazon In-App Purchasing SDK to the MRGSBilling interface: it loads product data,
 * starts purchases, restores past receipts and reports each outcome to an optional delegate on the
 * UI thread. The instance registers itself as the SDK's PurchasingListener, so the SDK calls
 * getProductData, purchase and getPurchaseUpdates answer asynchronously through the on*Response
 * callbacks. A successful purchase or restored receipt is sent for server verification through
 * MRGSTransferManager, or accepted at once in sandbox mode. The server's answer returns through
 * requestSuccess or requestFail, which notify fulfillment and finish the delegate call. Concurrent
 * maps carry state between these steps: SDK request ids for pending purchases, receipt ids for
 * results and verifications in flight, and the receipts a restore still waits on.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Implements both the SDK listener for store callbacks and OnPurchaseValidationListener for server
 * verification answers; instances come only from newInstance, which registers with the application
 * context.
 */
final class AmazonBilling extends MRGSBilling implements PurchasingListener, OnPurchaseValidationListener {
    private static final String TAG = AmazonBilling.class.getSimpleName();

    /**
     * The trailing space separates this prefix from the message in pay log entries and in the
     * onUserDataResponse warning.
     */
    private static final String PAYLOG_TAG = "AmazonBilling ";
    // Maps receipt ids to the user id that made the purchase.
    private static final String RECEIPT_PREFERENCES = "amazon.receipt.preferences";
    private static final String MANAGE_SUBSCRIPTION_URL = "https://www.amazon.com/yourmembershipsandsubscriptions";

    /**
     * Lifetime of the product cache, 5 minutes or 300000 ms; within it requestProductsInfoInternal
     * can answer from products without asking the SDK.
     */
    private static final long CACHE_EXPIRED_TIME = TimeUnit.MINUTES.toMillis(5L);

    /**
     * Every call* helper checks isPresent, so with no delegate set the notifications are dropped
     * without error.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Set only after a successful product load; the initial 0 makes the cache count as expired on
     * the first request.
     */
    private long mLastRequestTime = 0L;
    /**
     * When true, each successful product load notification, including one served from cache, is
     * followed by restoreTransaction on the UI thread.
     */
    private boolean autoRestoreTransactions;

    /**
     * Request id of the getProductData call issued during a restore; onProductDataResponse
     * compares against it to send that response down the restore path. It is null when no restore
     * lookup is pending.
     */
    private RequestId restoreRequestId;
    /**
     * Volatile because it is read and written both on the UI thread and on the background thread
     * started by onRestoreResponse; it keeps two restores from overlapping.
     */
    private volatile boolean restoreTransactionRunning;

    /**
     * Product catalog by SKU; while it is empty, restoreTransaction returns at once and buyItem
     * fails with an invalid SKU.
     */
    private final Map<String, MRGSBillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Receipts a restore still waits on, keyed by receipt id; the restore counts as complete once
     * this map is empty.
     */
    private final Map<String, RestoreInfo> purchasesToBeRestored = new ConcurrentHashMap<>();
    /**
     * Lets purchaseFailed name the product, since a failed PurchaseResponse is matched only by its
     * request id; onPurchaseResponse removes the entry after handling.
     */
    private final Map<RequestId, MRGSBillingProduct> purchaseRequests = new ConcurrentHashMap<>();

    /**
     * The purchases awaiting the server's answer, by receipt id.
     */
    private final Map<String, MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResults = new ConcurrentHashMap<>();

    /**
     * Receipt ids already sent for verification, so sendRequestToServer skips a second send for
     * the same receipt until the server answers.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records transactions of non-consumable products confirmed for a user, so purchaseComplete
     * can report a repeated receipt without a new server round trip.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    /**
     * Developer payload per SKU, written before a purchase starts and read back when results are
     * built; a later purchase of the same SKU replaces the earlier payload.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    private AmazonBilling(@NonNull Context context) {
        PurchasingService.registerListener(context, this);
    }

    @NonNull
    public static AmazonBilling newInstance() {
        return new AmazonBilling(MRGService.getAppContext());
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        // A null callback is ignored; the answer is given synchronously.
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();

        // A null or empty request is reported as a products error; otherwise only the first
        // element of each pair is used as a SKU, and duplicates collapse in the set.
        if (productsRequest != null && !productsRequest.isEmpty()) {
            final Set<String> skuList = new HashSet<>();
            for (MRGSPair entry : productsRequest.getItems()) {
                skuList.add((String) entry.first);
            }

            requestProductsInfoInternal(skuList);

        } else {
            final MRGSError errorProductsRequest = MRGSBillingError.MRGSBillingError(
                    3,
                    "productsRequest with empty products"
            );

            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(errorProductsRequest));
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Availability depends only on whether the SDK class can be loaded, not on the state of
        // the store on the device.
        try {
            Class.forName("com.amazon.device.iap.PurchasingService");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void redeemPromoCode(String promoCode) {

    }

    @Override
    public void buyItem(String productId) {
        MRGSLog.function();

        // A null developer payload means none is stored for the purchase.
        buyItem(productId, null);
    }

    @Override
    public void buyItem(String productId, String developerInfo) {
        MRGSLog.function();

        // A null SKU is reported through the failed purchase delegate with no product, and no
        // request reaches the SDK.
        if (productId == null) {
            final MRGSError fieldCannotBeNull = MRGSBillingError.MRGSBillingError(
                    3,
                    "Sku can not be null");
            requestFail(fieldCannotBeNull, null);

        } else {
            buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerInfo));
        }
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            final MRGSError fieldCannotBeNull = MRGSBillingError.MRGSBillingError(
                    3,
                    "MRGSBankPurchaseRequest can not be null"
            );

            requestFail(fieldCannotBeNull, null);

        } else {
            buyItemInternal(purchaseRequest);
        }
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        // The diagnostic is recorded before the guards, so calls that return early are counted
        // too.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        // Without a loaded catalog the restore returns silently, without calling
        // onTransactionsRestoreCompleted.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        restoreTransactionRunning = true;
        // Cleared before the SDK call so receipts left over from an earlier restore do not hold up
        // this one.
        purchasesToBeRestored.clear();

        // Passing true asks the SDK for the full purchase history rather than only changes since
        // the last call; the answer arrives in onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        // Opens the subscription management page in whatever app handles ACTION_VIEW for that
        // address.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(MANAGE_SUBSCRIPTION_URL));
        activity.startActivity(intent);
    }

    @Override
    public void autoRestoreTransactions(boolean restore) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (restore ? "enabled" : "disabled"));
        autoRestoreTransactions = restore;
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        // Null, empty or unknown ids give null.
        return ((productId == null) || (productId.length() == 0) || !products.containsKey(productId)) ? null : products.get(productId);
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // A copy, so callers cannot alter the cache; its order is unspecified.
        return new ArrayList<>(products.values());
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();

        // Passing null removes the current delegate.
        this.delegate = Optional.ofNullable(delegate);
    }

    private static Context getContext() {
        return MRGService.getAppContext();
    }

    private void addProductInfo(@NonNull MRGSBillingProduct item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);

        // A product with the same SKU replaces the earlier entry.
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    private void buyItemInternal(
            @NonNull MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest
    ) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        // The checks run in order (known SKU, current activity, logged-in user, payload size), and
        // the first one that fails reports the failure and stops the purchase.
        final Activity activeActivity = MRGService.getInstance().getCurrentActivity();
        final MRGSBillingProduct item = getProductInfo(purchaseRequest.getProductId());

        if (item == null) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    3,
                    "Invalid SKU: " + purchaseRequest.getProductId()
            );

            // An unknown SKU is wrapped in a product holding only its id, so the delegate still
            // learns which SKU failed.
            requestFail(error, new BillingProduct(purchaseRequest.getProductId()));

        } else if (activeActivity == null) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: activity is null"
            );
            requestFail(error, item);

        } else if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), item);

        } else {
            final String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);
            // The limit counts bytes in the platform default charset, not characters: for example
            // 128 two-byte characters are 256 bytes and fail.
            if (developerPayload != null && (developerPayload.getBytes().length > 255)) {
                MRGSError error =  MRGSBillingError.MRGSBillingError(
                        1,
                        "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)");
                requestFail(error, item);

            } else {
                // Stored before the purchase starts so purchaseComplete and requestFail can find
                // the payload by SKU; a null payload is stored as well.
                payloads.putPayload(purchaseRequest.getProductId(), developerPayload);
                BillingMetrics.logPurchasingEvent();

                // The purchase runs asynchronously; keeping its request id lets purchaseFailed
                // recover the product.
                final RequestId purchaseRequestId = PurchasingService.purchase(item.getSku());
                purchaseRequests.put(purchaseRequestId, item);
            }
        }
    }

    private void callLoadProductsFinishedDelegate(@NonNull MRGSBillingEntities.MRGSBankProductsResponse response) {
        // The delegate sees the products before auto-restore starts, and both run on the UI thread
        // after the products map is already filled.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }

            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    private void callLoadProductsFinishedFailedDelegate(@NonNull MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    private void callPurchaseFailedDelegate(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
        // After a failure it also checks whether a running restore has just run out of pending
        // receipts.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(purchaseResult);
            }

            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseSuccessfulDelegate(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResult) {
        // An empty result, for example a server confirmation with no parked result, reports
        // nothing and skips the restore completion check.
        if (!purchaseResult.isPresent()) {
            return;
        }

        final MRGSBillingEntities.MRGSBankPurchaseResult result = purchaseResult.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(result);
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

    private void callTransactionRestoreCompleteIfNeed() {
        // Completion needs a running restore with no receipts left; the flag is cleared before
        // notifying, so one restore reports completion once.
        if (!restoreTransactionRunning || !purchasesToBeRestored.isEmpty()) {
            return;
        }

        restoreTransactionRunning = false;
        callTransactionRestoreComplete();
    }

    private static String getReceiptUserInfo(Receipt receipt) {
        // Gives an empty string when no user was recorded for the receipt, which onRestoreResponse
        // treats as a receipt with no owner.
        return getContext()
                .getSharedPreferences(RECEIPT_PREFERENCES, Context.MODE_PRIVATE)
                .getString(receipt.getReceiptId(), "");
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        // While restoreRequestId is null the comparison fails, so ordinary product loads take the
        // second branch.
        if (response.getRequestId().equals(restoreRequestId)) {
            onRestoreResponse(response);

        } else {
            onResponseForProductsInfo(response);
        }
    }

    private void onResponseForProductsInfo(ProductDataResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL: {
                // This local map hides the products field; the field is filled through
                // addProductInfo.
                final Map<String, Product> products = response.getProductData();
                final List<BillingProduct> items = new ArrayList<>(products.size());

                for (Product amazonProduct : products.values()) {
                    final BillingProduct item = productToPurchaseItem(amazonProduct);
                    items.add(item);

                    addProductInfo(item);
                }

                // A null set of unavailable SKUs is replaced by an empty set.
                final Set<String> unavailableSkuSet = (response.getUnavailableSkus() != null) ?
                        response.getUnavailableSkus() : new HashSet<>();

                // The timestamp moves only on success, so a failed load leaves the cache age
                // unchanged.
                mLastRequestTime = System.currentTimeMillis();

                callLoadProductsFinishedDelegate(BankProductsResponse.newInstance(items, unavailableSkuSet));
                break;
            }
            case FAILED:
            case NOT_SUPPORTED:
            default: {
                final MRGSError productResultError = MRGSBillingError.MRGSBillingError(
                        3,
                        "Amazon just return failed status: " + response.getRequestStatus().ordinal()
                );

                callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(productResultError));
                break;
            }
        }
    }

    private void onRestoreResponse(ProductDataResponse response) {
        // Cleared first so any later product response takes the ordinary path.
        restoreRequestId = null;

        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            // Runs on a background thread, reading stored receipt owners; each returned product is
            // matched against every pending receipt with the same SKU, iterating over a copy
            // because entries are removed meanwhile.
            MRGSThreadUtil.invokeInBackground(() -> {
                for (Product amazonProduct : response.getProductData().values()) {
                    final BillingProduct item = productToPurchaseItem(amazonProduct);

                    for (RestoreInfo restoreInfo : new ArrayList<>(purchasesToBeRestored.values())) {
                        if (item.sku.equals(restoreInfo.sku)) {
                            final String userIdPairedWithReceipt = getReceiptUserInfo(restoreInfo.receipt);

                            // The owner is known only if purchaseComplete recorded it on this
                            // device and no server answer has removed it since.
                            if (userIdPairedWithReceipt.length() > 0) {
                                final String developerPayload = payloads.getPayload(item.sku).orElse("");
                                // The restored receipt is the purchase that its validation reports.
                                final BankTransaction transaction = new BankTransaction();
                                transaction.setTransactionId(restoreInfo.receipt.getReceiptId());
                                transaction.setRawPurchaseResult(restoreInfo.receipt.toJSON().toString());
                                // Parked under the receipt id so requestSuccess can report it to
                                // the delegate once the server confirms.
                                purchaseResults.put(transaction.getTransactionId(), new BankPurchaseResult(item.sku, item, transaction, developerPayload));
                                sendRequestToServer(
                                        item, restoreInfo.receipt,
                                        restoreInfo.userData,
                                        userIdPairedWithReceipt,
                                        developerPayload
                                );

                            } else {
                                MRGSLog.d(TAG + "no user was found for this receipt");
                                // A receipt with no owner is dropped from the restore without any
                                // delegate call but still counts toward completion.
                                purchasesToBeRestored.remove(restoreInfo.receipt.getReceiptId());
                                callTransactionRestoreCompleteIfNeed();
                            }
                        }
                    }
                }
            });

        } else {
            MRGSLog.d(TAG + "restoreTransaction failed: status" + response.getRequestStatus().ordinal());
            // A failed product lookup ends the restore without calling
            // onTransactionsRestoreCompleted.
            purchasesToBeRestored.clear();

            restoreTransactionRunning = false;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            purchaseComplete(response);

        } else {
            purchaseFailed(response);
        }

        // Removed only after handling, so purchaseFailed can still look up the product.
        purchaseRequests.remove(response.getRequestId());
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            for (Receipt receipt : response.getReceipts()) {
                // Each receipt is keyed by its id, so a receipt repeated in the response is kept
                // once.
                purchasesToBeRestored.put(receipt.getReceiptId(), new RestoreInfo(receipt, response.getUserData()));
            }

        } else {
            MRGSLog.d("restoreTransaction failed: status" + response.getRequestStatus().ordinal());
        }

        // Either the update failed or there was nothing to restore, so the restore completes at
        // once.
        if (purchasesToBeRestored.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            restoreRequestId = null;
            restoreTransactionRunning = false;

            callTransactionRestoreComplete();

        } else {
            final Set<String> skuList = new HashSet<>();

            for (RestoreInfo restoreInfo : purchasesToBeRestored.values()) {
                skuList.add(restoreInfo.sku);
            }

            // Product data is fetched for the SKUs of the pending receipts; the response is routed
            // to onRestoreResponse by this request id.
            restoreRequestId = PurchasingService.getProductData(skuList);
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // User data responses are only logged.
        Log.w(PAYLOG_TAG, "PurchasingListener.onUserDataResponse not implemented");
    }

    @NonNull
    private BillingProduct productToPurchaseItem(@NonNull Product amazonProduct) {
        final BillingProduct item = new BillingProduct();
        item.sku = amazonProduct.getSku();
        item.price = amazonProduct.getPrice();
        item.title = amazonProduct.getTitle();
        item.type = purchaseItemType(amazonProduct.getProductType());
        item.description = amazonProduct.getDescription();

        return item;
    }

    @NonNull
    private String purchaseItemType(@NonNull ProductType type) {
        // The "cons" string is the type requestSuccess leaves out of saved transactions; unknown
        // SDK types map to "Unknown".
        switch (type) {
            case CONSUMABLE:
                return "cons";
            case ENTITLED:
                return "noncons";
            case SUBSCRIPTION:
                return "subs";
            default:
                return "Unknown";
        }
    }

    private void purchaseComplete(@NonNull PurchaseResponse response) {
        MRGSLog.function();

        // The owner is recorded first, so a later restore can match the receipt to this user even
        // if the product lookup below fails.
        saveReceiptUserInfo(response.getReceipt());

        final String sku = response.getReceipt().getSku();
        // Every entry added to products is a BillingProduct built by productToPurchaseItem, so the
        // cast holds for any SKU found.
        final BillingProduct item = (BillingProduct) getProductInfo(sku);

        if (item == null) {
            final MRGSError purchaseResultErr = MRGSBillingError.MRGSBillingError(
                    3,
                    "[Billing] MRGSPurchaseItem not found by sku: " + sku
            );

            requestFail(purchaseResultErr, null);

        } else {
            final String developerPayload = payloads.getPayload(sku).orElse("");
            final MRGSBillingEntities.MRGSBankTransaction transaction = BankTransaction.fromPurchase(response);

            // These fields are written on the cached product itself, so later lookups of the same
            // SKU see the latest transaction.
            item.transactionId = transaction.getTransactionId();
            item.rawPurchaseInfo = transaction.getRawPurchaseResult();

            final MRGSBillingEntities.MRGSBankPurchaseResult result = new BankPurchaseResult(
                    sku, item, transaction, developerPayload
            );

            final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            // A transaction already confirmed for this user is reported at once; since only
            // non-consumables are saved, consumables always go to the server.
            if (transactions.isTransactionSent(transaction.getTransactionId(), userId)) {
                callPurchaseSuccessfulDelegate(Optional.of(result));

            } else {
                // Parked under its receipt id for requestSuccess to report when the server
                // confirms.
                purchaseResults.put(transaction.getTransactionId(), result);

                sendRequestToServer(
                        item,
                        response.getReceipt(),
                        response.getUserData(),
                        MRGSUsers.getInstance().getCurrentUserId(),
                        developerPayload
                );
            }
        }
    }

    private void purchaseFailed(@NonNull PurchaseResponse response) {
        // The product is null when the request id is not in the map, and requestFail then reports
        // an empty product id.
        final MRGSBillingProduct item = purchaseRequests.get(response.getRequestId());

        MRGSError error;

        // ALREADY_PURCHASED gets error code 1; every other status gets code 3 with its own text.
        switch (response.getRequestStatus()) {
            case ALREADY_PURCHASED:
                error = MRGSBillingError.MRGSBillingError(
                        1,
                        "[Billing] Already purchased"
                );

                break;
            case INVALID_SKU:
                error = MRGSBillingError.MRGSBillingError(
                        3,
                        "[Billing] Invalid sku"
                );

                break;
            case NOT_SUPPORTED:
                error = MRGSBillingError.MRGSBillingError(
                        3,
                        "[Billing] Not supported"
                );

                break;

            case FAILED:
                error = MRGSBillingError.MRGSBillingError(
                        3,
                        "[Billing] Failed"
                );

                break;
            default:
                error = MRGSBillingError.MRGSBillingError(
                        3,
                        "[Billing] Unknown error"
                );

                break;
        }

        requestFail(error, item);
    }

    private static void saveReceiptUserInfo(Receipt receipt) {
        // Maps the receipt id to the current user id; apply writes asynchronously.
        final SharedPreferences.Editor editor =
                MRGSSharedPreferences.newInstance(RECEIPT_PREFERENCES).edit();
        final String userId = MRGSUsers.getInstance().getCurrentUserId();

        editor.putString(receipt.getReceiptId(), userId);
        editor.apply();
    }

    /**
     * Called once the server has answered for the receipt, so the receipt is no longer offered to
     * a later restore.
     */
    private static void removeReceiptUserInfo(String receiptId) {
        final SharedPreferences.Editor editor =
                MRGSSharedPreferences.newInstance(RECEIPT_PREFERENCES).edit();

        editor.remove(receiptId);
        editor.apply();
    }

    private void requestFail(MRGSError err, MRGSBillingProduct item) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + err.getErrorText(), item);

        // With no product the result carries an empty product id, and the payload lookup uses a
        // null SKU.
        final String productId = (item != null) ? item.getSku() : "";
        final MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(item);
        final Optional<String> developerPayload = payloads.getPayload(item != null ? item.getSku() : null);

        callPurchaseFailedDelegate(new BankPurchaseResult(productId, item, transaction, err, developerPayload.orElse("")));
    }

    private void requestProductsInfoInternal(@NonNull Set<String> products) {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        // The cache answers only when it is non-empty, less than 5 minutes old and holds every
        // requested SKU: loaded at 0 and asked again at 4 minutes, it answers from memory; at 6
        // minutes the SDK is asked. A cached answer lists all cached products, not only those
        // requested, and no unavailable SKUs.
        if (!this.products.isEmpty() && (System.currentTimeMillis() <= mLastRequestTime + CACHE_EXPIRED_TIME)) {
            boolean isSkusRequested = false;
            for (String sku : products) {
                if (!this.products.containsKey(sku)) {
                    isSkusRequested = true;
                    break;
                }
            }

            if (isSkusRequested) {
                // One missing SKU is enough to fetch the whole requested set again.
                PurchasingService.getProductData(products);
            } else {
                callLoadProductsFinishedDelegate(BankProductsResponse.newInstance(
                        new ArrayList<>(this.products.values()), Collections.emptyList()
                ));
            }
        } else {
            PurchasingService.getProductData(products);
        }
    }

    private void sendRequestToServer(
            BillingProduct item, Receipt receipt, UserData userData, String userId, String developerPayload
    ) {
        // A receipt already under verification is skipped silently, with no delegate call.
        if (!productsOnVerification.contains(receipt.getReceiptId())) {
            MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");

            // The request is nested maps: GET carries the action and SKU, POST the receipt
            // details, SENDING_PARAMS the transport flags.
            final Map<Object, Object> billingProduct = new MRGSMap();
            billingProduct.put("localizedDescription", item.description);
            billingProduct.put("localizedTitle", item.title);
            billingProduct.put("price", item.price);
            billingProduct.put("productIdentifier", item.sku);
            billingProduct.put("type", item.type);

            final MRGSMap params2Send = new MRGSMap();
            final Map<Object, Object> operationsParams = new MRGSMap();
            operationsParams.put("action", "BankCheckReceipt");
            operationsParams.put("sq", item.sku);

            params2Send.put("GET", operationsParams);

            final Map<Object, Object> sentInfo = new MRGSMap();
            // transactionIdentifier holds the SKU while transactionId holds the receipt id, which
            // requestSuccess and requestFail read back from the POST section.
            sentInfo.put("transactionIdentifier", item.sku);
            sentInfo.put("transactionId", receipt.getReceiptId());
            sentInfo.put("transactionUser", userData.getUserId());
            sentInfo.put("product", billingProduct);
            sentInfo.put("platform", "Android");
            sentInfo.put("billing", "amazon");
            sentInfo.put("userId", userId);
            sentInfo.put("sandbox", PurchasingService.IS_SANDBOX_MODE);
            sentInfo.put("developerPayload", developerPayload);

            params2Send.put("POST", sentInfo);

            final Map<Object, Object> functionalities = new MRGSMap();
            functionalities.put("SEND_NOW", Boolean.TRUE);
            functionalities.put("SECURE", Boolean.TRUE);

            params2Send.put("SENDING_PARAMS", functionalities);

            MRGSLog.vp("billing params2Send = " + params2Send);

            // Marked before dispatch because in sandbox mode requestSuccess runs synchronously
            // below and removes the mark again.
            productsOnVerification.add(receipt.getReceiptId());
            // Sandbox purchases are treated as verified without contacting the server.
            if (PurchasingService.IS_SANDBOX_MODE) {
                requestSuccess("[SANDBOX_MODE] Everything is OK", item.sku, params2Send);
            } else {
                MRGSTransferManager.addToSendingBuffer(params2Send);
            }
        }
    }

    @Override
    public void requestSuccess(String answerServer, String itemIdentifier, MRGSMap params) {
        MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + itemIdentifier);
        MRGSPayLog.instance().clear();

        // The receipt id is recovered from the echoed request parameters rather than from stored
        // state.
        final Object transactionIdObject = params.getFromPath("POST", "transactionId");
        final String receiptId = (transactionIdObject != null) ? transactionIdObject.toString() : null;

        if (receiptId != null) {
            // The SDK is told the receipt is fulfilled before the delegate hears of the success.
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            removeReceiptUserInfo(receiptId);
            productsOnVerification.remove(receiptId);
            purchasesToBeRestored.remove(receiptId);

            final BillingProduct item = (BillingProduct) getProductInfo(itemIdentifier);

            // Consumable purchases are not saved, so each new receipt for them is verified by the
            // server again.
            if (item != null && !(item.getType().equals("cons"))) {
                final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                transactions.saveTransaction(item.transactionId, userId);
            }

            // The parked result is removed as it is reported; if none was parked, nothing is
            // reported.
            callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.remove(receiptId)));

        } else {
            // Without a receipt id the answer cannot be tied to one receipt, so every verification
            // mark is cleared, which allows those receipts to be sent again.
            productsOnVerification.clear();

            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    3,
                    "Unknown receiptId"
            );

            final MRGSBillingProduct item = getProductInfo(itemIdentifier);
            requestFail(error, item);
        }
    }

    @Override
    public void requestFail(int errorCode, String answerServer, String itemIdentifier, MRGSMap params) {
        MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + itemIdentifier);

        final Object transactionIdObject = (params != null) ?
                params.getFromPath("POST", "transactionId") : null;

        final String receiptId = (transactionIdObject != null) ? transactionIdObject.toString() : null;
        if (receiptId != null) {
            // The receipt leaves the restore set on any failure, so it does not keep a restore
            // from completing.
            purchasesToBeRestored.remove(receiptId);
        }
        // Only an answer starting with "[SrvAns]" drops the receipt's owner and its own mark;
        // other failures keep the owner for a later restore and clear every verification mark.
        if (answerServer.startsWith("[SrvAns]") && (receiptId != null)) {
            removeReceiptUserInfo(receiptId);
            productsOnVerification.remove(receiptId);

        } else {
            productsOnVerification.clear();
        }

        MRGSPayLog.instance().sendToServer(answerServer);

        final BillingProduct item = (BillingProduct) getProductInfo(itemIdentifier);

        if (item != null) {
            // The receipt id is written onto the cached product so the failed result built by
            // requestFail carries it.
            item.transactionId = receiptId;
        }

        final MRGSError error = MRGSBillingError.MRGSBillingError(errorCode, answerServer);
        requestFail(error, item);
    }

    @Override
    public String getBillingName() {
        return "amazon";
    }

    /**
     * Pairs a receipt with the user data from the same update response; the SKU is copied out for
     * matching against product data.
     */
    private static class RestoreInfo {
        final String sku;
        final Receipt receipt;
        final UserData userData;

        RestoreInfo(@NonNull Receipt receipt, @NonNull UserData userData) {
            this.sku = receipt.getSku();
            this.receipt = receipt;
            this.userData = userData;
        }
    }
}
