/*
 * Products are loaded with one helper query for all skus and cached as BillingProducts.
 * buyItemInternal checks the request, stores its payload by sku and starts a payment. A paid or
 * restored purchase enters purchaseComplete: if it was already validated for this user it is
 * reported at once; otherwise its result is parked by sku and a BankCheckReceipt is queued for the
 * server. requestSuccess consumes consumables before reporting, and requestFail reports the error.
 * A restore collects the owned purchases of loaded products and feeds each one to
 * purchaseComplete.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.SamsungUtils;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Samsung Galaxy Store billing through the Samsung IAP helper, in the operation mode of the Samsung
 * params (production without them). The helper answers on the UI thread; server validation results
 * arrive through requestSuccess and requestFail. Store errors are reported in the Samsung domain.
 */
final class SamsungBilling extends MRGSBilling implements OnPurchaseValidationListener {
    private static final String TAG = SamsungBilling.class.getSimpleName();

    /**
     * The single helper instance; every store call goes through it, and its callbacks drive the
     * rest of the flow.
     */
    private final IapHelper helper;
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Checked after each successful product load.
     */
    private boolean autoRestoreTransactions;
    /**
     * Volatile because restoreTransaction may be called on a thread other than the UI thread,
     * where the callbacks clear this flag.
     */
    private volatile boolean restoreTransactionRunning;

    /**
     * Loaded products by sku; a sku that is not here cannot be bought, validated or restored.
     */
    private final Map<String, BillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Owned purchases found by a restore. Each success or failure takes one off, and the restore
     * completes when none is left.
     */
    private final ConcurrentLinkedQueue<OwnedProductVo> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * The purchases awaiting the server's answer, by sku.
     */
    private final Map<String, MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResults = new ConcurrentHashMap<>();
    /**
     * Skus whose server validation is in flight: a second one of the same sku isn't sent meanwhile.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());
    /**
     * Payment ids the server has already validated, per user; a match skips the round trip to the
     * server.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    /**
     * The developer payload for each sku, stored by buyItem and read back when results are
     * reported; for consumables it is also used to look up the user for validation.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    private SamsungBilling(@NonNull Context context, @NonNull HelperDefine.OperationMode operationMode) {
        helper = IapHelper.getInstance(context);
        // The mode is set once, at construction; newInstance is the only caller shown.
        helper.setOperationMode(operationMode);
    }

    /**
     * Null params (none given in code, none enabled in the JSON config) mean production.
     */
    @NonNull
    static SamsungBilling newInstance(MRGSSamsungBillingParams params) {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).setParams(params);
        final MRGSSamsungBillingParams.OperationMode mode =
                params != null ? params.getOperationMode() : MRGSSamsungBillingParams.OperationMode.PRODUCTION;
        // Params that are given supply their own mode, which SamsungUtils maps to the helper's
        // enum.
        return new SamsungBilling(MRGService.getAppContext(), SamsungUtils.toSamsungOperationMode(mode));
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            // This only checks that the Samsung IAP classes are on the classpath.
            Class.forName("com.samsung.android.sdk.iap.lib.helper.IapHelper");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        // A null request is treated the same as an empty one.
        if (request == null || request.isEmpty()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products");
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
            return;
        }

        // The caller's type of each sku (a sku listed twice keeps its last type).
        final Map<String, String> skusWithTypes = new HashMap<>();
        for (MRGSPair<String, String> item : request.getItems()) {
            skusWithTypes.put(item.first, item.second);
        }
        // All skus go into one comma-joined query, such as "a,b" in HashMap order; the map is
        // captured so the answer can get back each sku's type.
        helper.getProductsDetails(String.join(",", skusWithTypes.keySet()),
                (error, list) -> onProductsDetails(skusWithTypes, error, list));
    }

    private void onProductsDetails(@NonNull Map<String, String> skusWithTypes, @NonNull ErrorVo error, @NonNull List<ProductVo> list) {
        // Any store error discards the whole response, including any products it listed.
        if (error.getErrorCode() != HelperDefine.IAP_ERROR_NONE) {
            MRGSLog.error(TAG + " products request failed: " + error.getErrorString());
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                    MRGSBillingError.SamsungError(error.getErrorCode(), error.getErrorString())));
            return;
        }

        final List<BillingProduct> items = new ArrayList<>(list.size());
        for (ProductVo productVo : list) {
            final BillingProduct item = new BillingProduct(productVo.getItemId());
            item.title = productVo.getItemName();
            item.description = productVo.getItemDesc();
            item.price = productVo.getItemPriceString();
            // getItemPrice is a double in currency units, so 0.99 gives 990000; the value is
            // rounded rather than truncated because a decimal price times 1e6 can land a fraction
            // below the whole micros value.
            item.priceMicros = String.valueOf(Math.round(productVo.getItemPrice() * 1e6));
            item.currency = productVo.getCurrencyCode();
            // A sku that the store returns but the request did not contain gets a null type.
            item.type = skusWithTypes.get(item.sku);
            items.add(item);
            // Cached before the response is posted, so getProductInfo already sees it when the
            // delegate runs.
            products.put(item.sku, item);
        }
        // Requested skus the store doesn't sell.
        final List<String> invalid = new ArrayList<>(skusWithTypes.keySet());
        // For a request of {a,b,c} where the store returns a and c, invalid ends as [b].
        for (BillingProduct item : items) {
            invalid.remove(item.sku);
        }
        callLoadProductsFinishedDelegate(BankProductsResponse.newInstance(items, invalid));
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        // The null check comes first because ConcurrentHashMap.get throws on a null key.
        return productId != null ? products.get(productId) : null;
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        return new ArrayList<>(products.values());
    }

    @Override
    public void buyItem(String productId) {
        MRGSLog.function();
        buyItem(productId, "");
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        MRGSLog.function();
        // A null sku is rejected here, before it could reach products.get, which throws on a null
        // key.
        if (productId == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }
        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        if (request == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        buyItemInternal(request);
    }

    private void buyItemInternal(@NonNull MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        // Checked in the order of the other stores: loaded product, activity, user, payload size.
        final BillingProduct item = products.get(request.getProductId());
        // An unknown sku fails with a BillingProduct holding only the requested id.
        if (item == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId()),
                    new BillingProduct(request.getProductId()));
            return;
        }
        if (MRGService.getInstance().getCurrentActivity() == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), item);
            return;
        }
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), item);
            return;
        }
        final String developerPayload = request.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the default charset, not characters.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), item);
            return;
        }

        // Stored before the payment so that onPayment, purchaseComplete and requestFail can find
        // it by sku; a later purchase of the same sku replaces it.
        payloads.putPayload(item.sku, developerPayload);
        BillingMetrics.logPurchasingEvent();
        // item is captured so that cancel and failure results name the requested product even when
        // no PurchaseVo comes back.
        helper.startPayment(item.sku, developerPayload, (error, purchase) -> onPayment(item, error, purchase));
    }

    private void onPayment(@NonNull BillingProduct item, @NonNull ErrorVo error, PurchaseVo purchase) {
        MRGSLog.function();
        // Success also needs a PurchaseVo; an error-free answer with a null purchase goes to the
        // failure branch.
        if (error.getErrorCode() == HelperDefine.IAP_ERROR_NONE && purchase != null) {
            BillingMetrics.logPurchasedEvent();
            // The purchase's own itemId is used from here on, not item.sku.
            purchaseComplete(purchase.getItemId(), purchase.getPaymentId(), purchase.getPurchaseId(),
                    purchase.getVerifyUrl(), purchase.getJsonString());
        } else if (error.getErrorCode() == HelperDefine.IAP_PAYMENT_IS_CANCELED) {
            BillingMetrics.logCanceledEvent();
            final MRGSError cancel = MRGSBillingError.SamsungError(error.getErrorCode(), "User canceled purchase");
            callPurchaseCanceledDelegate(new BankPurchaseResult(item.sku, item, cancel, payloads.getPayload(item.sku).orElse("")));
        } else {
            BillingMetrics.logFailedEvent();
            requestFail(MRGSBillingError.SamsungError(error.getErrorCode(), error.getErrorString()), item);
        }
    }

    /**
     * A paid purchase, bought now or found by a restore. A transaction the server has already
     * validated for this user is reported at once; any other is validated first.
     */
    private void purchaseComplete(String sku, String paymentId, String purchaseId, String verifyUrl, String purchaseJson) {
        MRGSLog.function();
        final BillingProduct item = products.get(sku);
        // A sku without a loaded product fails with a null product.
        if (item == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete: unknown sku " + sku), null);
            return;
        }
        // Changes the cached product, so every holder of this BillingProduct sees the latest
        // payment id and JSON.
        item.transactionId = paymentId;
        item.rawPurchaseInfo = purchaseJson;
        final String developerPayload = payloads.getPayload(sku).orElse("");

        final BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(paymentId);
        transaction.setRawPurchaseResult(purchaseJson);
        final Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result =
                Optional.of(new BankPurchaseResult(sku, item, transaction, developerPayload));

        // The check is by payment id together with the current user, so the same payment under a
        // different user is validated again.
        if (transactions.isTransactionSent(paymentId, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))) {
            callPurchaseSuccessfulDelegate(result);
        } else {
            // Parked under its sku for requestSuccess to report when the server confirms.
            purchaseResults.put(sku, result.get());
            // The parked result is reported later by requestSuccess, or dropped by requestFail.
            sendRequestToServer(item, paymentId, purchaseId, verifyUrl, developerPayload);
        }
    }

    private void sendRequestToServer(@NonNull BillingProduct item, String paymentId, String purchaseId,
                                     String verifyUrl, String developerPayload) {
        // While a validation for the same sku is in flight the call returns here, but
        // purchaseComplete has already replaced that sku's parked result, so the later result is
        // the one reported.
        if (productsOnVerification.contains(item.sku)) {
            return;
        }

        final MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);
        request.setProductSku(item.sku)
                .setProductTitle(item.title)
                .setProductDescription(item.description)
                .setProductType(item.type)
                .setPrice(Long.parseLong(item.priceMicros) * 1e-6, item.currency)
                .setTransactionId(paymentId)
                .setTransactionReceipt(purchaseId)
                .setDeveloperPayload(developerPayload)
                .setBilling(getBillingName());
        // Restored purchases pass a null verifyUrl, so their request carries none.
        if (MRGSStringUtils.isNotEmpty(verifyUrl)) {
            request.setVerifyUrl(verifyUrl);
        }
        // A consumable is validated for the user who paid for it, as stored with its payload.
        final String currentUser = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        // A consumable bought by user A and validated after a switch to user B is still sent for A
        // when the payload store yields A; otherwise it goes to B.
        request.setUserId("cons".equals(item.type) ? payloads.retrieveUserFromPayload(item.sku).orElse(currentUser) : currentUser);
        request.setSamsungPurchaseInfo(item.sku, paymentId, item.type, item.priceMicros, item.currency);

        MRGSLog.vp("billing params2Send = " + request.build());
        // Marked as in flight just before it is queued; requestSuccess and requestFail clear the
        // mark.
        productsOnVerification.add(item.sku);
        // Queued rather than sent right away; the answer arrives later through requestSuccess or
        // requestFail.
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * The server accepted the purchase: a consumable is consumed, any other is remembered as
     * validated; then the purchase is reported.
     */
    @Override
    public void requestSuccess(String answer, String sku, MRGSMap sentRequest) {
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + answer);
        final BillingProduct item = products.get(sku);
        if (item == null) {
            // An unknown sku cannot be matched to one in-flight entry, so all of them are cleared
            // and later validations are not held back.
            productsOnVerification.clear();
            requestFail(MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku), new BillingProduct(sku));
            return;
        }
        productsOnVerification.remove(sku);

        // Read from the request as sendRequestToServer built it: transactionId holds the payment
        // id and transactionReceipt the purchase id.
        final String paymentId = String.valueOf(sentRequest.getFromPath("POST", "transactionId"));
        final String purchaseId = String.valueOf(sentRequest.getFromPath("POST", "transactionReceipt"));
        if ("cons".equals(item.type)) {
            // Consumables are not recorded in transactions; they are reported only after
            // consumption succeeds, and otherwise fail with the store's error.
            helper.consumePurchasedItems(purchaseId, (error, consumed) -> {
                if (error.getErrorCode() == HelperDefine.IAP_ERROR_NONE) {
                    // remove takes the parked result, so it is reported at most once; if none is
                    // parked, nothing is reported.
                    callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.remove(sku)));
                } else {
                    requestFail(MRGSBillingError.SamsungError(error.getErrorCode(), error.getErrorString()), item);
                }
            });
        } else {
            // Recorded so that a later restore of this payment skips validation.
            transactions.saveTransaction(paymentId, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.remove(sku)));
        }
    }

    @Override
    public void requestFail(int errorCode, String message, String sku, MRGSMap sentRequest) {
        MRGSLog.function(true);
        // Transport failures come without the echoed sku: it is read from the request sent.
        if (sku == null && sentRequest != null) {
            // The cast assumes the sent request holds sq as a String under GET.
            sku = (String) sentRequest.getFromPath("GET", "sq");
        }
        final BillingProduct item = sku != null ? products.get(sku) : null;
        if (item != null) {
            productsOnVerification.remove(sku);
        } else {
            // Without a known product the in-flight list cannot be trimmed by sku, so every sku is
            // released.
            productsOnVerification.clear();
        }
        // The server's own code and message become the purchase error.
        requestFail(MRGSBillingError.MRGSBillingError(errorCode, message), item);
    }

    /**
     * Shared by local and server failures: it logs the error, sends its text to the server and
     * reports a failed purchase, which also counts toward a running restore.
     */
    private void requestFail(@NonNull MRGSError error, MRGSBillingProduct item) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), item);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        final String sku = item != null ? item.getSku() : "";
        // The payload is empty when none was stored for the sku.
        final String developerPayload = payloads.getPayload(item != null ? item.getSku() : null).orElse("");
        callPurchaseFailedDelegate(new BankPurchaseResult(sku, item, BillingUtils.toTransaction(item), error, developerPayload));
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // The owned list is filtered by loaded skus, so with no products nothing could be
        // restored; no completion is reported in this case.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        // Prevents overlapping restores; the flag is cleared on an error, on an empty list, or
        // once the last queued purchase has been reported.
        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        restoreTransactionRunning = true;
        // PRODUCT_TYPE_ALL returns owned items of every type in a single call.
        helper.getOwnedList(HelperDefine.PRODUCT_TYPE_ALL, this::onOwnedProducts);
    }

    private void onOwnedProducts(@NonNull ErrorVo error, @NonNull List<OwnedProductVo> owned) {
        // A failed listing ends the restore without reporting completion to the delegate.
        if (error.getErrorCode() != HelperDefine.IAP_ERROR_NONE) {
            restoreTransactionRunning = false;
            MRGSLog.d("restoreTransaction error, cause: " + error.getErrorString());
            return;
        }
        // Leftovers from an earlier restore are dropped before the queue is filled again.
        purchasesToBeRestored.clear();
        for (OwnedProductVo product : owned) {
            // Only purchases of loaded products can be restored.
            if (products.containsKey(product.getItemId())) {
                purchasesToBeRestored.add(product);
            }
        }
        if (purchasesToBeRestored.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            restoreTransactionRunning = false;
            callTransactionRestoreComplete();
            return;
        }
        // Iterates over a copy because each report polls the queue, which may happen while this
        // loop is still running.
        for (OwnedProductVo product : new ArrayList<>(purchasesToBeRestored)) {
            // Passes a null verifyUrl; a restored purchase is validated without one.
            purchaseComplete(product.getItemId(), product.getPaymentId(), product.getPurchaseId(), null, product.getJsonString());
        }
    }

    @Override
    public void autoRestoreTransactions(boolean restore) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (restore ? "enabled" : "disabled"));
        autoRestoreTransactions = restore;
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d("Not supported yet for samsung billing");
    }

    @Override
    public void redeemPromoCode(String code) {
    }

    @Override
    public String getBillingName() {
        return BILLING_SAMSUNG;
    }

    private void callLoadProductsFinishedDelegate(@NonNull MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }
            // Restore needs loaded products, so the auto-restore starts after they are reported.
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

    private void callPurchaseCanceledDelegate(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    private void callPurchaseFailedDelegate(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }
            // Failures also count toward a running restore.
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseSuccessfulDelegate(@NonNull Optional<MRGSBillingEntities.MRGSBankPurchaseResult> optional) {
        // If nothing was parked for the sku, nothing is reported and the restore queue is not
        // advanced.
        if (!optional.isPresent()) {
            return;
        }
        final MRGSBillingEntities.MRGSBankPurchaseResult result = optional.get();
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
        if (restoreTransactionRunning) {
            // Removes one entry whichever sku was reported: two restored purchases need two
            // reports, and the second empties the queue and fires completion.
            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }
}
