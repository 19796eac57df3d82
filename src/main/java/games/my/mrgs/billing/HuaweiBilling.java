/*
 * Runs in-app purchases through the IAP client: it connects to the billing environment, loads
 * product details, starts purchases, has each completed purchase validated by the server, then
 * consumes or confirms it and reports every outcome to the delegate on the UI thread. Work that
 * needs the service goes through executeServiceRequest, which runs it at once when connected or
 * queues it until the environment check answers, success or failure. A purchase moves from
 * onPurchasesUpdated through proceedPurchase and purchaseComplete to sendRequestToServer; the
 * server's answer returns through requestSuccess or requestFail, and the client's task answers
 * return through the static handlers near the end. Products must be loaded before buying or
 * restoring, since every purchase step looks its sku up in the products map. Several maps keyed by
 * sku (products, purchaseResults, payloads, productsOnVerification) carry one purchase's state
 * across these asynchronous steps.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProduct;
import games.my.mrgs.billing.internal.huawei.HuaweiHelper;
import games.my.mrgs.billing.internal.huawei.PurchasesUpdatedListener;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Serves as starter, purchase-update listener, lifecycle listener and server-validation listener
 * at once; purchase results are handled on background threads while delegate calls are posted to
 * the UI thread, so the shared sku-keyed collections are concurrent or synchronized.
 */
public final class HuaweiBilling extends MRGSBilling implements BillingStarter, PurchasesUpdatedListener, OnLifecycleListener, OnPurchaseValidationListener
{
    private static final String TAG = HuaweiBilling.class.getSimpleName();
    /**
     * Largest number of product ids sent in one product-info request; longer lists are split into
     * batches of this size.
     */
    private static final int MAX_PRODUCT_BUTCH = 350;

    /**
     * Obtained once from the application context; each request in this class except
     * openSubscriptionManager goes through it.
     */
    private final IapClient billingClient;
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Loaded product details keyed by sku; every purchase, pending, validation and restore step
     * resolves its sku here, so an sku that was never loaded fails as invalid or unknown.
     */
    private final Map<String, HuaweiBillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Volatile because restoreTransaction sets it while callTransactionRestoreCompleteIfNeed reads
     * and clears it inside UI-thread runnables.
     */
    volatile boolean restoreTransactionRunning;
    /**
     * Counts purchases still owed a result during a restore; callTransactionRestoreCompleteIfNeed
     * removes one entry per reported result.
     */
    final ConcurrentLinkedQueue<PurchaseResultInfo> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * Order ids already reported to the server for a user; purchaseComplete consults it to skip a
     * second validation.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    /**
     * Work posted before the service connected; drained by proceedRequestQueue after the
     * environment check answers.
     */
    private final ConcurrentLinkedQueue<Runnable> requestQueue = new ConcurrentLinkedQueue<>();

    /**
     * Set only when the environment check returns code 0; isBillingAvailable reports this flag.
     */
    private boolean connected;
    /**
     * True while an environment check is in flight, so connectToService starts no second check.
     */
    private boolean connecting;

    private boolean autoRestoreTransactions;
    /**
     * Kept from the last successful check so sendRequestToServer can forward its carrier id.
     */
    private IsEnvReadyResult envReadyResult = null;
    /**
     * Last request given to buyItemInternal, set before its checks run; cancel and error paths
     * fall back to its sku when the purchase data gives none.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * The purchases awaiting the server's answer, by sku.
     */
    private final Map<String, MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResults = new ConcurrentHashMap<>();
    /**
     * Skus sent to the server and not yet answered; sendRequestToServer sends nothing for an sku
     * in this list, and server answers remove it.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Developer payloads stored by sku when a purchase starts and read back when its result
     * arrives; a later purchase of the same sku replaces the stored value.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    HuaweiBilling()
    {
        MRGSLog.d(TAG + " init");
        billingClient = Iap.getIapClient(MRGService.getAppContext());
        // Lets the client return pending purchases, which proceedPurchase hands to
        // purchasePending.
        billingClient.enablePendingPurchase();
    }

    /**
     * Confirms a validated non-consumable without a separate confirm call: it reads the owned
     * purchases of the product's price type, and onAcknowledgeSuccess treats finding the sku there
     * as completion.
     */
    private void acknowledgeBoughtItemAsync(@NonNull HuaweiBillingProduct purchase)
    {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
            ownedPurchasesReq.setPriceType(HuaweiHelper.productTypeFrom(purchase.type));
            billingClient.obtainOwnedPurchases(ownedPurchasesReq)
                         .addOnSuccessListener(new HuaweiAcknowledgeSuccessListener(this, purchase))
                         .addOnFailureListener(new HuaweiAcknowledgeFailureListener(this, purchase));

        });
    }

    /**
     * A later product with the same sku replaces the earlier entry.
     */
    final void addProductInfo(@NonNull HuaweiBillingProduct itemInfo)
    {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + itemInfo.getSku() + "; item: " + itemInfo);
        products.put(itemInfo.getSku(), itemInfo);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Validates the request in order (known sku, current activity, signed-in user, payload size),
     * failing through requestFail at the first problem, then stores the payload and asks for a
     * purchase intent once the service is available.
     */
    private void buyItemInternal(@NonNull MRGSBillingEntities.MRGSBankPurchaseRequest request)
    {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        // Set before any check so that a failure or cancel reported later can still name this sku.
        currentPurchaseRequest = Optional.of(request);

        final String sku = request.getProductId();

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        // An sku not yet loaded through requestProductsInfo is rejected here as invalid.
        Optional<HuaweiBillingProduct> optionalItemInfo = getProductInfoInternal(request.getProductId());

        if (!optionalItemInfo.isPresent())
        {
            String errorGetItemInfoText = "Invalid SKU: " + sku;
            MRGSError error = MRGSBillingError.MRGSBillingError(3, errorGetItemInfoText);
            BillingProduct billingProduct = new BillingProduct(sku);
            requestFail(error, billingProduct, false);
            return;
        }

        final HuaweiBillingProduct itemInfo = optionalItemInfo.get();

        // The activity is captured now and passed to the intent's success listener, which needs it
        // to show the purchase screen.
        if (activity == null)
        {
            String errorActivityIsNullText = "[MRGS] BuyItem: activity is null";
            MRGSError error = MRGSBillingError.MRGSBillingError(1, errorActivityIsNullText);
            requestFail(error, itemInfo, false);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent())
        {
            MRGSError error = MRGSBillingError.unknownUser();
            requestFail(error, itemInfo, false);
            return;
        }

        //проверяем длину пейлоада
        String developerPayload = request.getDeveloperPayload().orElse(null);
        // Counts bytes in the platform's default charset, UTF-8 on Android, not characters: 130
        // two-byte characters are 260 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255)
        {
            String errorLongPayload = "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)";
            MRGSError error = MRGSBillingError.MRGSBillingError(1, errorLongPayload);
            requestFail(error, itemInfo, false);
            return;
        }
        // Stored before the intent is created so purchaseComplete and purchasePending can attach
        // it to the result later.
        payloads.putPayload(request.getProductId(), developerPayload);
        //инициируем получение информации о покупке
        executeServiceRequest(()->
        {
            MRGSLog.vp(TAG + " call createPurchaseIntent");
            BillingMetrics.logPurchasingEvent();
            PurchaseIntentReq req = new PurchaseIntentReq();
            req.setProductId(itemInfo.sku);
            req.setPriceType(HuaweiHelper.productTypeFrom(itemInfo.type));
            // The payload is set on the intent only when the request has one; an empty or missing
            // payload is left off.
            if (request.hasDeveloperPayload())
            {
                req.setDeveloperPayload(request.getDeveloperPayload().get());
            }
            billingClient.createPurchaseIntent(req)
                         .addOnSuccessListener(new HuaweiPurchaseIntentSuccessListener(this, itemInfo, activity))
                         .addOnFailureListener(new HuaweiProductFailureListener(this, itemInfo));
        });
    }

    /**
     * Reports loaded products on the UI thread and, if auto-restore is on, starts a restore right
     * after, when products is filled and restoreTransaction has skus to work with.
     */
    final void callLoadProductsFinishedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response)
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent())
            {
                delegate.get().onReceiveProductsResponse(response);
            }

            if (autoRestoreTransactions)
            {
                restoreTransaction();
            }
        });
    }

    /**
     * Reports a product-loading failure on the UI thread; no restore follows a failure.
     */
    final void callLoadProductsFinishedFailedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response)
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent())
            {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    /**
     * Unlike the failed, pending and successful reports, a cancel does not advance a running
     * restore.
     */
    private void callPurchaseCanceledDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent())
            {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    /**
     * Reports a failure on the UI thread and counts it toward a running restore.
     */
    private void callPurchaseFailedDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent())
            {
                delegate.get().onReceiveFailedPurchase(result);
            }

            // Runs after the delegate call in the same UI-thread runnable, so the delegate sees
            // this purchase before it hears that the restore completed.
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchasePendingDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent())
            {
                delegate.get().onReceivePendingPurchase(result);
            }

            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * An empty result, for example when purchaseResults held nothing for the sku, returns without
     * any delegate call or restore count.
     */
    private void callPurchaseSuccessfulDelegate(@NonNull Optional<MRGSBillingEntities.MRGSBankPurchaseResult> optional)
    {
        if (!optional.isPresent())
        {
            return;
        }

        final MRGSBillingEntities.MRGSBankPurchaseResult result = optional.get();

        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent())
            {
                delegate.get().onReceiveSuccessfulPurchase(result);
            }

            callTransactionRestoreCompleteIfNeed();
        });
    }

    final void callTransactionRestoreComplete()
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent())
            {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * Counts by number, not by purchase: each reported result removes one queued entry, so two
     * restored purchases end the restore on the second report and trigger
     * onTransactionsRestoreCompleted once.
     */
    private void callTransactionRestoreCompleteIfNeed()
    {
        if (restoreTransactionRunning)
        {
            purchasesToBeRestored.poll();
            // The flag is cleared before the completion call is posted, so a new restore can start
            // from then on.
            if (purchasesToBeRestored.isEmpty())
            {
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    /**
     * Starts the environment check unless one is running or already succeeded; the answer arrives
     * at onBillingSetupFinished or onBillingSetupFailed.
     */
    private void connectToService() {

        MRGSLog.d(TAG + " connectToService: connected=" +connected + " connecting=" + connecting);
        // Keeps at most one check in flight, however many callers queue requests while it runs.
        if (connected || connecting) {
            return;
        }
        connecting = true;

        billingClient.isEnvReady(true)
                .addOnSuccessListener(new HuaweiBillingSetupSuccessListener(this))
                .addOnFailureListener(new HuaweiBillingFailureListener(this));
    }

    /**
     * Consuming needs the purchase token, which the validated product does not carry here, so it
     * first reads the owned purchases and onOwnedPurchasesForConsume consumes the match.
     */
    private void consumeBoughtItemAsync(@NonNull HuaweiBillingProduct purchase)
    {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
            ownedPurchasesReq.setPriceType(HuaweiHelper.productTypeFrom(purchase.type));
            billingClient.obtainOwnedPurchases(ownedPurchasesReq)
                         .addOnSuccessListener(new HuaweiProductSuccessListener(this, purchase))
                         .addOnFailureListener(new HuaweiProductFailureHandler(this, purchase));

        });
    }

    /**
     * Callers never wait: a connected service runs the work on the UI thread, otherwise it is
     * queued and a connection is started, and proceedRequestQueue runs it after the check answers
     * either way.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isBillingAvailable())
        {
            MRGSThreadUtil.runOnUiThread(runnable);
        }
        else
        {
            requestQueue.add(runnable);
            connectToService();
        }
    }

    /**
     * Returns empty for a null sku or an sku not loaded; callers choose between failing and a bare
     * BillingProduct on empty.
     */
    @NonNull
    private Optional<HuaweiBillingProduct> getProductInfoInternal(String sku)
    {
        MRGSLog.function();
        final HuaweiBillingProduct item;
        if (sku != null && products.containsKey(sku))
        {
            item = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }
        // The assignment only makes the log print null on the miss path.
        MRGSLog.d("getProductInfoInternal item is: " + (item = null));
        return Optional.empty();
    }

    private void logPurchase(String purchaseData, String dataSignature, String payload)
    {
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("payload = " + payload);
    }

    @NonNull
    public static HuaweiBilling newInstance()
    {
        return new HuaweiBilling();
    }

    /**
     * Clears both flags so the next queued request or onStart tries to connect again.
     */
    private void onBillingSetupFailed(@NonNull Exception e)
    {
        MRGSLog.d(TAG + " onBillingSetupFailed");
        connecting = false;
        connected = false;

        if (e instanceof IapApiException)
        {
            Status status = ((IapApiException)e).getStatus();
            // Every status branch only logs; the outcome is the same for all of them.
            if (status.getStatusCode() == 60050)
            {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            }
            else if (status.getStatusCode() == 60054)
            {
                MRGSLog.d(TAG + " connection failed, case: The current region does not support HUAWEI IAP.");
            }
            else
            {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            }
        }
        else
        {
            MRGSLog.d(TAG + " connection failed, case: " + e);
        }
        // Queued work still runs after a failed check, so each caller sees its own failure or
        // unavailable answer instead of waiting forever.
        proceedRequestQueue();
    }

    void onBillingSetupFinished(@NonNull IsEnvReadyResult result) {
        connecting = false;
        // Any return code other than 0 leaves the service disconnected, even though the check
        // itself answered.
        connected = (result.getReturnCode() == 0);
        // Stored on failure too; sendRequestToServer reads only its carrier id.
        envReadyResult = result;
        if (!connected)
        {
            Status status = result.getStatus();
            // A missing status is logged as code -1 with "unknown error".
            int code = status != null ? status.getStatusCode() : -1;
            String message = status != null ? status.getStatusMessage() : "unknown error";

            MRGSLog.d(TAG + String.format(" can not connect to billing service cause code=%d and message=%s ", code, message));
        }
        else
        {
            MRGSLog.d(TAG + " onBillingSetupFinished");
        }

        proceedRequestQueue();
    }

    /**
     * Parses the purchase data and routes it by purchase state: 0 completes the purchase, 3 and
     * Integer.MIN_VALUE report it as pending, and any other state fails.
     */
    final void proceedPurchase(@NonNull PurchaseResultInfo purchaseResultInfo)
    {
        MRGSLog.function();
        final InAppPurchaseData data;
        try
        {
            data = new InAppPurchaseData(purchaseResultInfo.getInAppPurchaseData());
        }
        catch (Exception e)
        {
            MRGSLog.d(TAG + " proceedPurchase failed: " + e);
            // Data that can't be parsed names no product, so the sku of the current request is
            // used; with no request the sku is "" and the failure carries a null product.
            final String sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "";
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "" + e);
            requestFail(error, getProductInfo(sku), false);
            return;
        }

        switch (data.getPurchaseState())
        {
            case 0:
                purchaseComplete(data, purchaseResultInfo);
                break;
            case Integer.MIN_VALUE:
            case 3:
                purchasePending(data, purchaseResultInfo);
                break;
            // An unexpected state, for example 1, fails with error code 0 and the state number in
            // the message.
            default:
                MRGSError error = MRGSBillingError.MRGSBillingError(0,
                                                                    "proceedPurchase state: " + data.getPurchaseState());
                requestFail(error, getProductInfo(data.getProductId()), false);
                break;
        }
    }

    /**
     * Parsing and server submission run on a background thread, not in the purchase-update
     * callback.
     */
    private void proceedPurchasesAsync(@NonNull PurchaseResultInfo purchaseResultInfo)
    {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> proceedPurchase(purchaseResultInfo));
    }

    private void proceedPurchasesError(int errorCode, @NonNull String message)
    {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + message);

        // The error data names no sku, so the current request's sku is used; an unknown sku fails
        // with a null product.
        String currentProductId = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "";
        Optional<HuaweiBillingProduct> currentProduct = getProductInfoInternal(currentProductId);
        MRGSError error = MRGSBillingError.HuaweiError(errorCode, message);
        requestFail(error, currentProduct.isPresent() ? currentProduct.get() : null, false);
    }

    /**
     * The queue is drained before anything runs, so requests added while draining wait
     * for the next connection instead of being lost. This runs after both a successful and a
     * failed setup, so queued work always executes and each caller gets its own outcome even when
     * the service never connected.
     */
    private void proceedRequestQueue() {
        // Snapshots the queue first, so work queued again while these run is left for the next
        // drain.
        LinkedList<Runnable> runnables = new LinkedList<>();
        Runnable queued;
        while ((queued = requestQueue.poll()) != null)
        {
            runnables.add(queued);
        }

        // Each runnable is posted to the UI thread on its own, in the order it was queued.
        while (!runnables.isEmpty())
        {
            MRGSThreadUtil.runOnUiThread(runnables.poll());
        }
    }

    /**
     * Fills the loaded product with this order's id, raw data and token, builds the result with
     * the stored payload, then either reports success at once or sends the purchase for server
     * validation.
     */
    private void purchaseComplete(@NonNull InAppPurchaseData data, @NonNull PurchaseResultInfo result)
    {
        MRGSLog.function();
        final String sku = data.getProductId();
        final Optional<HuaweiBillingProduct> productInfo = getProductInfoInternal(sku);

        if (productInfo.isPresent())
        {
            final HuaweiBillingProduct item = productInfo.get();
            // The order id written here is what requestSuccess later saves for non-consumables.
            item.transactionId = data.getOrderID();
            item.rawPurchaseInfo = result.getInAppPurchaseData();
            item.purchaseToken = data.getPurchaseToken();
            final String purchaseData = result.getInAppPurchaseData();
            final String dataSignature = result.getInAppDataSignature();
            // A purchase without a stored payload, such as one found by a restore, gets an empty
            // payload.
            final String payload = payloads.getPayload(sku).orElse("");

            logPurchase(purchaseData, dataSignature, payload);

            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(data.getOrderID());
            transaction.setRawPurchaseResult(purchaseData);
            transaction.setSignature(dataSignature);

            MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = new BankPurchaseResult(item.getSku(), item, transaction, payload);
            final Optional<MRGSBillingEntities.MRGSBankPurchaseResult> optResult = Optional.of(purchaseResult);
            //если мы уже обработали эту покупку и отправили данные на сервер, то повторно отправлять не нужно
            if (transactions.isTransactionSent(transaction.getTransactionId(),
                                               MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")))
            {
                // An order already recorded for this user is reported as successful without
                // sending it to the server again.
                callPurchaseSuccessfulDelegate(optResult);
            }
            else
            {
                // Kept by sku until onConsumeSuccess or onAcknowledgeSuccess removes it and
                // reports it; a second purchase of the same sku replaces it.
                purchaseResults.put(item.getSku(), purchaseResult);
                sendRequestToServer(data, result, item, payload);
            }
        }
        else
        {
            String errorPurchaseItemNullText = "[MRGS] purchaseComplete. Ошибка при покупке item is null";
            MRGSError error = MRGSBillingError.MRGSBillingError(3,
                                                                errorPurchaseItemNullText);
            requestFail(error, getProductInfo(sku), false);
        }
    }

    private void purchasePending(@NonNull InAppPurchaseData data, @NonNull PurchaseResultInfo result)
    {
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(data.getOrderID());
        transaction.setSignature(result.getInAppDataSignature());

        String sku = data.getProductId();
        Optional<HuaweiBillingProduct> productInfo = getProductInfoInternal(sku);
        MRGSBillingProduct billingProduct = productInfo.isPresent() ? productInfo.get() : new BillingProduct(sku);
        final String payload = payloads.getPayload(sku).orElse("");

        callPurchasePendingDelegate(new BankPurchaseResult(sku, billingProduct, transaction, payload));
    }

    /**
     * Builds the receipt request from the signed purchase data and the loaded product details and
     * puts it in the transfer buffer; the answer comes back through requestSuccess or requestFail.
     */
    private void sendRequestToServer(@NonNull InAppPurchaseData data,
                                     @NonNull PurchaseResultInfo result,
                                     HuaweiBillingProduct item,
                                     String payload)
    {
        // An sku still awaiting an answer is not sent again, so repeated updates for one purchase
        // produce one request.
        if (!productsOnVerification.contains(data.getProductId()))
        {
            String transactionData = MRGSJson.stringWithMap(new MRGSMap()
                    .addObject("signature", result
                            .getInAppDataSignature())
                    .addObject("data", result.getInAppPurchaseData()));

            long microPrice = item.getProductInfo().getMicrosPrice();
            String currency   = item.getProductInfo().getCurrency();

            MRGSRequest.BankCheckReceipt params2Send = new MRGSRequest.BankCheckReceipt(false);
            // Prefers the micros price with its currency; for example 990000 micros times 1e-6
            // sends 0.99. Without both it falls back to the product's price field.
            if (microPrice > 0 && !MRGSStringUtils.isEmpty(currency))
            {
                params2Send.setPrice(microPrice * 1.e-6d, currency);
            }
            else
            {
                params2Send.setPrice(item.price);
            }

            params2Send.setProductDescription(item.description)
                    .setProductTitle(item.title).setProductSku(item.sku).setTransactionReceipt(transactionData)
                    .setTransactionId(data.getOrderID()).setDeveloperPayload(payload).setBilling("huawei");

            // The carrier id from the last environment check is added only when present.
            if (envReadyResult != null && MRGSStringUtils.isNotEmpty(envReadyResult.getCarrierId())) {
                    params2Send.setCarrierId(envReadyResult.getCarrierId());
                }

            // For consumables the user stored with the payload is preferred, then the current
            // user, then an empty id; other types use the current user or an empty id.
            if (item.type.equals("cons")) {
                params2Send.setUserId(payloads.retrieveUserFromPayload(item.getSku())
                        .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
            }
            else {
                params2Send.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }

            params2Send.setProductType(item.type);
            params2Send.setHuaweiPurchaseInfo(item.sku, data.getOrderID(), item.type, (int)microPrice, item.getCurrency());
            MRGSLog.vp("billing params2Send = " + params2Send.build());
            // Marked only after the request is built, just before it is buffered; the server's
            // answer clears this mark.
            productsOnVerification.add(item.getSku());
            MRGSTransferManager.addToSendingBuffer(params2Send);
            MRGSLog.d("Product info was send");
        }
    }

    /**
     * Reports a cancel with a product built from the current request's sku alone, not from loaded
     * details; with no current request the product is null and the sku empty.
     */
    private void userCanceledPurchases()
    {
        MRGSLog.function();
        MRGSBillingProduct product = currentPurchaseRequest.isPresent() ? new BillingProduct(currentPurchaseRequest.get().getProductId()) : null;
        String productId = product != null ? product.getSku() : "";
        MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
        Optional<String> payload  = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getDeveloperPayload() : Optional.of("");
        // Turns a missing payload into an empty string, so the result always carries a non-null
        // payload.
        payload = payload == null || !payload.isPresent() ? Optional.of("") : payload;

        callPurchaseCanceledDelegate(new BankPurchaseResult(productId, product, error, payload.get()));
    }

    @Override
    public void autoRestoreTransactions(boolean value)
    {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (value ? "enabled" : "disabled"));
        this.autoRestoreTransactions = value;
    }

    @Override
    public void buyItem(String sku)
    {
        MRGSLog.function();
        buyItem(sku, "");
    }

    /**
     * Returns a new list on each call, so changes to it leave the loaded products untouched.
     */
    @Override
    @NonNull
    public List<MRGSBillingProduct> getLoadedProducts()
    {
        MRGSLog.function();
        return new ArrayList<>(products.values());
    }

    /**
     * Returns null when the sku is null or not loaded.
     */
    @Override
    public MRGSBillingProduct getProductInfo(String sku)
    {
        return getProductInfoInternal(sku).orElse(null);
    }

    @Override
    public boolean isBillingAvailable(Context context)
    {
        MRGSLog.function();
        return isBillingAvailable();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, PurchaseResultInfo purchaseResultInfo)
    {
        MRGSLog.function();
        // Code 0 is treated as success only with purchase data; code 0 with null data falls
        // through to the error branch.
        if (responseCode == 0 && purchaseResultInfo != null)
        {
            BillingMetrics.logPurchasedEvent();
            proceedPurchasesAsync(purchaseResultInfo);
        }
        else if (responseCode == 60000)
        {
            // Code 60000 is the one code handled as a user cancel.
            BillingMetrics.logCanceledEvent();
            userCanceledPurchases();
        }
        else
        {
            BillingMetrics.logFailedEvent();
            // Any other code reports the client's error message, or "unknown" when no purchase
            // data came back.
            proceedPurchasesError(responseCode, "" + (purchaseResultInfo != null ? purchaseResultInfo.getErrMsg() : "unknown"));
        }
    }

    @Override
    public void onStart()
    {
        MRGSLog.function();
        connectToService();
    }

    @Override
    public void onStop()
    {
        MRGSLog.function();
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity)
    {
        StartIapActivityReq req = new StartIapActivityReq();
        // subscription management screen
        req.setType(2);
        // Uses a client bound to the given activity instead of the shared one, since this call
        // opens a screen; failures go to HuaweiNoopFailureListener.INSTANCE.
        Iap.getIapClient(activity)
           .startIapActivity(req)
           .addOnSuccessListener(new HuaweiActivitySuccessListener(activity))
           .addOnFailureListener(HuaweiNoopFailureListener.INSTANCE);
    }

    /**
     * Server rejection of a receipt; a null sku falls back to the current request's sku.
     */
    @Override
    public void requestFail(int errorCode, String message, String sku, MRGSMap map)
    {
        sku = sku != null ? sku : currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : null;
        Optional<HuaweiBillingProduct> billingProduct = getProductInfoInternal(sku);
        // A known sku is released from verification alone; an unknown one clears the whole list so
        // no sku stays blocked from being sent again.
        if (billingProduct.isPresent())
        {
            productsOnVerification.remove(sku);
        }
        else
        {
            productsOnVerification.clear();
        }
        MRGSError error = MRGSBillingError.MRGSBillingError(errorCode, message);
        requestFail(error, billingProduct.isPresent() ? billingProduct.get() : null, false);

    }

    /**
     * Rejects an empty request at once; otherwise loads product details in batches once the
     * service is available.
     */
    @Override
    public void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest productsRequest)
    {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        if (productsRequest.isEmpty())
        {
            MRGSError error = MRGSBillingError.MRGSBillingError(3,
                                                                "productsRequest with empty products");
            callLoadProductsFinishedFailedDelegate(
                    BankProductsResponse.newInstance(error));
            return;
        }

        // SkuDetailsListener receives the collected products or the first error.
        executeServiceRequest(() -> new SkuDetailsCollector(productsRequest, billingClient, new SkuDetailsListener(this, productsRequest))
                .collect());
    }

    /**
     * Server accepted a receipt: releases the sku from verification, then consumes or confirms the
     * purchase.
     */
    @Override
    public void requestSuccess(String answer, String sku, MRGSMap map)
    {
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + answer);

        Optional<HuaweiBillingProduct> productInfo = getProductInfoInternal(sku);
        if (!productInfo.isPresent())
        {
            String errorUnknownSku = "Unknown sku: " + sku;
            MRGSError error = MRGSBillingError.MRGSBillingError(3,
                                                                errorUnknownSku);
            // An unknown sku clears every verification mark, as requestFail does.
            productsOnVerification.clear();
            requestFail(error, new BillingProduct(sku), false);
            return;
        }
        productsOnVerification.remove(sku);
        requestSuccess(productInfo.get());
    }

    /**
     * Starts a restore only when products are loaded and no restore is running; reading the owned
     * purchases happens on a background thread after the service is available.
     */
    @Override
    public void restoreTransaction()
    {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // With no loaded products this returns without any delegate callback,
        // onTransactionsRestoreCompleted included.
        if (products.isEmpty())
        {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoreTransactionRunning)
        {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        // Set before the request is queued, so a second call while waiting for the connection is
        // ignored too.
        restoreTransactionRunning = true;
        executeServiceRequest(() ->
                MRGSThreadUtil.invokeInBackground(() -> {
                    // Clears leftovers from an earlier restore before OwnedPurchasesListener gets
                    // the new purchases.
                    purchasesToBeRestored.clear();
                    new OwnedPurchasesCollector(billingClient,
                                                new OwnedPurchasesListener(this))
                            .collect();
                })
        );
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate)
    {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void startConnection()
    {
        connectToService();
    }

    /**
     * Consumes the owned purchase by its token; onConsumeSuccess then reports the stored result.
     */
    private void consumeBoughtItemAsync(@NonNull HuaweiBillingProduct itemInfo,
                                        @NonNull InAppPurchaseData result)
    {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            ConsumeOwnedPurchaseReq consumeOwnedPurchaseReq = new ConsumeOwnedPurchaseReq();
            consumeOwnedPurchaseReq.setPurchaseToken(result.getPurchaseToken());
            billingClient.consumeOwnedPurchase(consumeOwnedPurchaseReq)
                         .addOnSuccessListener(new HuaweiBillingSuccessListener(this, itemInfo))
                         .addOnFailureListener(new HuaweiProductErrorListener(this, itemInfo));

        });
    }

    private boolean isBillingAvailable() {
        MRGSLog.d("isBillingAvailable: " + connected);
        return connected;
    }

    /**
     * A null sku fails with a null product; a null payload is passed on into the request
     * unchanged.
     */
    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();

        if (sku == null)
        {
            String error = "Sku can not be null";
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(3, error);
            requestFail(mrgsError, null, false);
            return;
        }
        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
    }

    /**
     * When connected the callback runs at once on the caller's thread; otherwise it waits for the
     * environment check and then reports the connection state from that moment, false if the check
     * failed.
     */
    @Override
    public void isBillingAvailable(@NonNull final Context context, final MRGSBillingAvailableCallback callback)
    {
        if (isBillingAvailable())
        {
            if (callback != null)
            {
                callback.onAvailable(isBillingAvailable());
            }
        }
        else
        {
            // The queued runnable already runs on the UI thread and posts the callback once more.
            executeServiceRequest(() ->
                MRGSThreadUtil.runOnUiThread(()->{

                    if (callback != null)
                    {
                        callback.onAvailable(isBillingAvailable());
                    }
                })
            );
        }
    }

    /**
     * Logs the error and reports a failed result to the delegate, with the product's stored
     * payload when it has one.
     */
    private void requestFail(@NonNull MRGSError error, final MRGSBillingProduct product, boolean needSendToServer)
    {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);

        // Every call shown passes false, so the error text is sent to the pay log server each
        // time.
        if (!needSendToServer)
        {
            MRGSPayLog.instance().sendToServer(error.getErrorText());
        }

        String sku = product != null ? product.getSku() : "";
        MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(product);
        // A null product looks up a null sku and the payload becomes empty.
        Optional<String> playload = payloads.getPayload(product != null ? product.getSku() : null);
        callPurchaseFailedDelegate(new BankPurchaseResult(sku, product, transaction, error, playload.orElse("")));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null)
        {
            String error = "MRGSBankPurchaseRequest can not be null";
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(3, error);
            requestFail(mrgsError, null, false);
            return;
        }
        buyItemInternal(purchaseRequest);
    }

    /**
     * Consumables are consumed so the store no longer lists them as owned; other types have their
     * order id saved for the current user and are confirmed by finding them among owned purchases.
     */
    private void requestSuccess(@NonNull HuaweiBillingProduct itemInfo)
    {
        MRGSLog.function(true);

        if (itemInfo.getType().equals("cons"))
        {
            consumeBoughtItemAsync(itemInfo);
        }
        else
        {
            // Saved in the same record that purchaseComplete checks before sending, keyed by order
            // id and user.
            transactions.saveTransaction(itemInfo.transactionId, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            acknowledgeBoughtItemAsync(itemInfo);
        }
    }

    @Override
    public void redeemPromoCode(String promocode)
    {
    }

    @Override
    public String getBillingName()
    {
        return "huawei";
    }

    /*
     * Task answers handed on by the listener classes, each named as its listener calls it.
     */

    /** The environment check failed. */
    static void onEnvCheckFailure(@NonNull HuaweiBilling billing, @NonNull Exception e)
    {
        // Routes the failed environment check to the same reset and queue drain as any setup
        // failure.
        billing.onBillingSetupFailed(e);
    }

    /** The purchase intent could not be created. */
    static void onPurchaseIntentFailure(@NonNull HuaweiBilling billing, HuaweiBillingProduct product, @NonNull Exception e)
    {
        // Each failure below is turned into a client error by huaweiError and reported as a failed
        // purchase for that product.
        billing.requestFail(huaweiError(e), product, false);
    }

    /** The owned purchases could not be read to consume or acknowledge a validated one. */
    static void onConsumeOwnedPurchaseFailure(@NonNull HuaweiBilling billing, HuaweiBillingProduct product, @NonNull Exception e)
    {
        billing.requestFail(huaweiError(e), product, false);
    }

    /** The consume failed. */
    static void onConsumeFailure(@NonNull HuaweiBilling billing, HuaweiBillingProduct product, @NonNull Exception e)
    {
        billing.requestFail(huaweiError(e), product, false);
    }

    /** The validated consumable is among the owned purchases: it is consumed. */
    static void onOwnedPurchasesForConsume(@NonNull HuaweiBilling billing, @NonNull HuaweiBillingProduct product, @NonNull OwnedPurchasesResult result)
    {
        // Matches by sku only; the first owned entry with this sku is consumed.
        final InAppPurchaseData purchase = findPurchase(product, result);
        if (purchase != null)
        {
            billing.consumeBoughtItemAsync(product, purchase);
        }
        else
        {
            // Owned purchases that no longer include the sku fail with code 1.
            billing.requestFail(MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."), product, false);
        }
    }

    /** The consume succeeded. */
    static void onConsumeSuccess(@NonNull HuaweiBilling billing, @NonNull HuaweiBillingProduct product, ConsumeOwnedPurchaseResult result)
    {
        // Takes the result out of purchaseResults so it is reported once; if none was stored,
        // nothing is reported.
        billing.callPurchaseSuccessfulDelegate(Optional.ofNullable(billing.purchaseResults.remove(product.getSku())));
    }

    /** A validated purchase that isn't consumed stays owned: finding it completes the purchase. */
    static void onAcknowledgeSuccess(@NonNull HuaweiBilling billing, @NonNull HuaweiBillingProduct product, @NonNull OwnedPurchasesResult result)
    {
        // Presence among the owned purchases is the only check; the owned data is not compared
        // with the stored result.
        if (findPurchase(product, result) != null)
        {
            billing.callPurchaseSuccessfulDelegate(Optional.ofNullable(billing.purchaseResults.remove(product.getSku())));
        }
        else
        {
            billing.requestFail(MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."), product, false);
        }
    }

    /**
     * Returns the first owned purchase whose product id equals the product's sku, or null when
     * none matches.
     */
    private static InAppPurchaseData findPurchase(@NonNull HuaweiBillingProduct product, @NonNull OwnedPurchasesResult result)
    {
        for (String json : result.getInAppPurchaseDataList())
        {
            try
            {
                // An entry that fails to parse is logged and skipped, so one bad entry does not
                // hide a later match.
                final InAppPurchaseData purchase = new InAppPurchaseData(json);
                if (product.getSku().equals(purchase.getProductId()))
                {
                    return purchase;
                }
            }
            catch (Exception e)
            {
                MRGSLog.d(TAG + " owned purchase can't be read: " + e);
            }
        }
        return null;
    }

    /**
     * Uses the status code of a client API exception, and code 1 for any other exception.
     */
    @NonNull
    private static MRGSError huaweiError(@NonNull Exception e)
    {
        final int code = e instanceof IapApiException ? ((IapApiException) e).getStatus().getStatusCode() : 1;
        return MRGSBillingError.HuaweiError(code, e.getMessage());
    }

    /**
     * Splits requested skus by type into batches and requests them one batch at a time, each
     * success starting the next request; the listener gets every product found or the first error.
     */
    static class SkuDetailsCollector implements OnSuccessListener<ProductInfoResult>, OnFailureListener
    {
        /**
         * Keeps each requested sku's type string so returned products can be tagged with it.
         */
        private final TreeMap<String,String> skusWithTypes = new TreeMap<>();
        private final IapClient client;
        private final MRGSSkuDetailsListener listener;
        /**
         * Pending requests as pairs of price type and up to MAX_PRODUCT_BUTCH skus, taken in order
         * by collect.
         */
        private final Queue<MRGSPair<Integer, List<String>>> items = new LinkedList<>();
        private final ArrayList<HuaweiBillingProduct> validItems;

        /**
         * Builds the whole batch queue here; no request is sent until collect is called.
         */
        SkuDetailsCollector(@NonNull MRGSBillingEntities.MRGSBankProductsRequest request,
                            @NonNull IapClient client,
                            @NonNull MRGSSkuDetailsListener listener)
        {
            this.client = client;
            this.listener = listener;
            this.validItems = new ArrayList<>(request.getItems().size());

            List<String> consumables = new ArrayList<>();
            List<String> nonConsumables = new ArrayList<>();
            List<String> subscriptions = new ArrayList<>();

            for (MRGSPair<String, String> it : request.getItems())
            {
                // The type is recorded even for unknown type strings, but only the three known
                // types are requested.
                skusWithTypes.put(it.first, it.second);

                switch (it.second)
                {
                    case "cons":
                    {
                        consumables.add(it.first);
                        break;
                    }
                    case "noncons":
                    {
                        nonConsumables.add(it.first);
                        break;
                    }
                    case "subs":
                    {
                        subscriptions.add(it.first);
                        break;
                    }
                    default:
                    {
                        // An sku with another type is logged and left out of every request.
                        MRGSLog.vp(TAG + " unknown product type: " + it.first);
                        break;
                    }
                }
            }

            // price types: 0 consumable, 1 non-consumable, 2 subscription
            if (!consumables.isEmpty())
            {
                // Consumables are queued first, then non-consumables, then subscriptions, so
                // requests follow that order.
                batchIds(0, consumables);
            }
            if (!nonConsumables.isEmpty())
            {
                batchIds(1, nonConsumables);
            }
            if (!subscriptions.isEmpty())
            {
                batchIds(2, subscriptions);
            }
        }

        private void batchIds(int type, @NonNull List<String> input)
        {
            // Steps by the batch size: 800 skus make batches starting at 0, 350 and 700, sized
            // 350, 350 and 100.
            for (int i = 0, max = input.size(); i < max; i += MAX_PRODUCT_BUTCH)
            {
                // subList gives a view over the type list, which is not changed afterwards.
                items.add(new MRGSPair<>(type, input.subList(i, Math.min(i + MAX_PRODUCT_BUTCH, input.size()))));
            }
        }

        private void fillResult(List<ProductInfo> data)
        {
            for (ProductInfo it : data)
            {
                HuaweiBillingProduct itemInfo = HuaweiBillingProduct.fromProductInfo(it);
                // Products come back without a type, so it is taken from the requested sku map.
                itemInfo.type = skusWithTypes.get(it.getProductId());
                validItems.add(itemInfo);
            }
        }

        /**
         * Sends the next batch, or reports the collected products when none is left; with no
         * known-type skus it reports an empty list at once.
         */
        void collect()
        {
            MRGSPair<Integer, List<String>> pair = items.poll();
            if (pair != null)
            {
                ProductInfoReq productInfoReq = new ProductInfoReq();
                productInfoReq.setPriceType(pair.first);
                productInfoReq.setProductIds(pair.second);
                Task<ProductInfoResult> task = client.obtainProductInfo(productInfoReq);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            }
            else
            {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        /**
         * A failed batch ends collection: remaining batches are not requested and products already
         * collected are not reported.
         */
        @Override
        public void onFailure(@NonNull Exception e)
        {
            MRGSLog.error("Error loading skuDetails. Response message: " + e.getMessage());
            listener.onSkuDetailsError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        @Override
        public void onSuccess(ProductInfoResult result)
        {
            if (result != null)
            {
                // A null result adds nothing but still moves on to the next batch.
                fillResult(result.getProductInfoList());
            }
            collect();
        }

        public interface MRGSSkuDetailsListener
        {
            void onSkuDetailsResponse(List<HuaweiBillingProduct> data);

            void onSkuDetailsError(MRGSError data);
        }
    }

    /**
     * Reads owned purchases for price types 0, 1 and 2 in turn, pairing each data entry with its
     * signature, and hands the listener the whole list or the first error.
     */
    static class OwnedPurchasesCollector implements OnSuccessListener<OwnedPurchasesResult>, OnFailureListener
    {
        private final IapClient client;
        private final MRGSSkuDetailsListener listener;
        private final List<PurchaseResultInfo> validItems = new ArrayList<>();
        /**
         * The price types still to be read; collect takes one per request.
         */
        private final Queue<Integer> types = new LinkedList<>();

        OwnedPurchasesCollector(@NonNull IapClient client, @NonNull MRGSSkuDetailsListener listener)
        {
            this.client = client;
            this.listener = listener;

            // price types: 0 consumable, 1 non-consumable, 2 subscription
            types.add(0);
            types.add(1);
            types.add(2);
        }

        public interface MRGSSkuDetailsListener
        {
            void onSkuDetailsResponse(List<PurchaseResultInfo> data);

            void onSkuDetailsError(MRGSError data);
        }

        /**
         * Pairs data and signature by index, so the signature list is read as matching the data
         * list entry for entry.
         */
        private void fillResult(OwnedPurchasesResult data)
        {
            for (int i = 0; i < data.getInAppPurchaseDataList().size(); i++)
            {
                PurchaseResultInfo info = new PurchaseResultInfo();
                info.setInAppPurchaseData(data.getInAppPurchaseDataList().get(i));
                info.setInAppDataSignature(data.getInAppSignature().get(i));

                validItems.add(info);
            }
        }

        /**
         * Requests the next price type, or reports all collected purchases after the third type.
         */
        void collect()
        {
            final Integer type = types.poll();
            if (type != null)
            {
                OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
                ownedPurchasesReq.setPriceType(type);
                Task<OwnedPurchasesResult> task = client.obtainOwnedPurchases(ownedPurchasesReq);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            }
            else
            {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        /**
         * One failed type ends the restore read; purchases collected for earlier types are not
         * reported.
         */
        @Override
        public void onFailure(@NonNull Exception e)
        {
            MRGSLog.error("Error restore transactions. Response message: " + e.getMessage());
            listener.onSkuDetailsError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        @Override
        public void onSuccess(OwnedPurchasesResult result)
        {
            // A null result or null data list adds nothing, and the next type is still requested.
            if (result != null && result.getInAppPurchaseDataList() != null)
            {
                fillResult(result);
            }
            collect();
        }
    }
}
