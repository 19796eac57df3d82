/*
 * Connects the game to the MRGS SDK. It starts the service, registers itself as billing delegate
 * and, if enabled, registers a push delegate that only logs. Native code calls static methods to
 * set the user, buy items, request product info, open support and send metrics. Billing results
 * come back through the delegate callbacks and are passed on to native methods and
 * SharedMessageDispatcher. Billing callbacks reach this object only after initMRGS has set it as
 * delegate. Product info travels from getProductsInfo to requestProductsInfo to
 * onReceiveProductsResponse, and then to updateProducts on the GL thread.
 */
package ru.pelraro.games.BattleCore;

import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.support.MRGSMyGamesSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

import ru.pelraro.games.BattleCore.messages.AuthorizationMessage;
import ru.pelraro.games.BattleCore.messages.PurchaseCompleteMessage;
import ru.pelraro.games.BattleCore.messages.SharedMessageDispatcher;
import ru.pelraro.games.BattleCore.modules.FBTrackingModule;

public class StatisticsManager implements MRGSServerData.MRGSServerDataDelegate, MRGSBillingDelegate {
    private static int MRGS_LOG_BILLING_ERROR = 123;
    private static int MRGS_LOG_GET_GOOGLE_TOKEN = 124;

    /**
     * Each prefix is matched against the start of a failed purchase's error text to pick
     * BILLING_ERROR_MRGS or BILLING_ERROR_GOOGLE.
     */
    private static String BILLING_ERROR_MRGS_PREFIX = "[MRGS]";
    public static int BILLING_ERROR_MRGS = 500;
    private static String BILLING_ERROR_GOOGLE_PREFIX = "[Billing]";
    public static int BILLING_ERROR_GOOGLE = 501;
    public static int LOAD_LIBRARY_EXCEPTION = 510;
    public static int GET_GOOGLE_TOKEN_IO_EXCEPTION = 600;
    public static int GET_GOOGLE_TOKEN_AUTH_EXCEPTION = 601;
    public static int GENERAL_NATIVE_CRASH = 1424;
    public static int PURCHASE_FAILED_ITEM_ZERO = 1425;
    public static final int MAX_VALID_NOTIFICATION_ID_REACHED = 1400;
    public static final int MAX_NOTIFICATION_ID_REACHED = 1401;

    /**
     * Metric id for every report sent through sendGameErrorMetric.
     */
    private static final int STATISTICS_METRIC_ID_GAME_ERROR = 204;

    private static String TAG = "StatisticsManager";

    /**
     * Starts only the service, with no billing or push delegate, so purchase and product callbacks
     * never reach this object. A null exception message is logged as "null".
     */
    public void initOnlyMrgsMetric(BattleCoreActivity activity) {
        try {
            MRGService.service(activity, Configuration.MRGS_APP_ID, Configuration.MRGS_SECRET);
        } catch (Exception e) {
            Log.d(StatisticsManager.class.getName(), e.getMessage() == null ? "null" : e.getMessage());
        }
    }

    /**
     * The service is started before the delegate is set. Only RuntimeException is caught, and it
     * is logged at debug level.
     */
    public void initMRGS(BattleCoreActivity activity) {
        try {
            MRGService.service(activity, Configuration.MRGS_APP_ID, Configuration.MRGS_SECRET);
            MRGSBilling.getInstance().setDelegate(this);
            if (Configuration.MRGS_PUSH_ENABLED) {
                MRGSPushNotificationHandler.MRGSPushNotificationDelegate mrgsPushNotificationDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {
                    @Override
                    public void receivedNotification(int id, String type, String message, MRGSMap data, boolean isSilent) {
                        Log.d(TAG, "receivedNotification " + id + " " + type + " " + message + " " + data + " " + isSilent);
                    }

                    @Override
                    public void clickOnNotification(int id, String type, String message, MRGSMap data, boolean isFocused) {
                        Log.d(TAG, "clickOnNotification " + id + " " + type + " " + message + " " + data + " " + isFocused);
                    }
                };
                MRGSNotificationCenter.getInstance().setLocalDelegate(mrgsPushNotificationDelegate);
            }
        } catch (RuntimeException e) {
            Log.d(StatisticsManager.class.getName(), String.valueOf(e.getLocalizedMessage()));
        }
    }

    /**
     * Runs on the UI thread. The current MRGS user is logged out before the new id is set, and
     * then two messages announce the registration. The second try block runs even if the first
     * throws.
     */
    public static void authorize(final int userId) {
        BattleCoreActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MRGSUsers.getInstance().logoutCurrentUser();
                    // Converts the int to its decimal string, for example 42 becomes "42".
                    MRGSUsers.getInstance().setUserId(userId + "");
                    SharedMessageDispatcher.getInstance().dispatch("CoreMessageType.USER_REGISTERED");
                    SharedMessageDispatcher.getInstance().dispatchCustomMessage(new AuthorizationMessage(userId));
                } catch (RuntimeException e) {
                    Log.d(StatisticsManager.class.getName(), String.valueOf(e.getLocalizedMessage()));
                }
                try {
                    loadAdmanShowcase();
                    loadAdmanOfferwallIfNeccessary();
                    loadFyber(String.valueOf(userId));
                } catch (Exception e) {
                    Log.e(StatisticsManager.class.getName(), e.getMessage() == null ? "null" : e.getMessage());
                }
            }
        });
    }

    /**
     * Returns at once; the outcome arrives later through one of the purchase callbacks.
     */
    public static void buy(String productID) {
        MRGSBilling.getInstance().buyItem(productID);
    }

    public static boolean isBillingAvailable() {
        return MRGSBilling.getInstance().isBillingAvailable(Cocos2dxActivity.getContext());
    }

    /**
     * Splits on ';' and registers every id with type "cons", so "gems;coins" requests two
     * products. Trailing empty pieces are dropped by split. The answer arrives in
     * onReceiveProductsResponse or onReceiveProductsError.
     */
    public static void getProductsInfo(String productsString) {
        List<String> listOfProductID = new ArrayList<String>(Arrays.asList(productsString.split(";")));
        MRGSBillingEntities.MRGSBankProductsRequest productsRequest = new MRGSBillingEntities.MRGSBankProductsRequest();
        productsRequest.add(listOfProductID, "cons");
        MRGSBilling.getInstance().requestProductsInfo(productsRequest);
    }

    public static native void setFastExchange();

    public static void openSupport() {
        BattleCoreActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSMyGamesSupport.getInstance().show(BattleCoreActivity.getActivity());
            }
        });
    }

    public void logout() {
        MRGSUsers.getInstance().logoutCurrentUser();
    }

    @Override
    public void loadServerDataDidFinished(MRGSMap mrgsMap) {
    }

    @Override
    public void loadPromoBannersDidFinished(MRGSMap mrgsMap) {
    }

    /**
     * Dispatches the purchase message first, then calls native setFastExchange. It then logs the
     * purchase with FBTrackingModule only when an item with a SKU is present.
     */
    @Override
    public void onReceiveSuccessfulPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult mrgsBankPurchaseResult) {
        SharedMessageDispatcher.getInstance().dispatchCustomMessage(new PurchaseCompleteMessage(mrgsBankPurchaseResult));
        setFastExchange();
        if (mrgsBankPurchaseResult.getPurchaseItem() != null) {
            FBTrackingModule.logPurchase(mrgsBankPurchaseResult.getPurchaseItem().getSku());
        }
    }

    @Override
    public void onReceivePendingPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult mrgsBankPurchaseResult) {
        // Pending purchases are only logged, with the SKU or an empty string.
        Log.w(TAG, "purchaseIsPending " + (mrgsBankPurchaseResult.getPurchaseItem() != null ? mrgsBankPurchaseResult.getPurchaseItem().getSku() : ""));
    }

    @Override
    public void onTransactionsRestoreCompleted() {
    }

    /**
     * Sends a classification metric only when the error text starts with a known prefix. It then
     * reports the SKU to native onPurchaseFail, or sends PURCHASE_FAILED_ITEM_ZERO when there is
     * no item. For example, an error text starting with "[Billing]" and no item sends 501 and then
     * 1425.
     */
    @Override
    public void onReceiveFailedPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult mrgsBankPurchaseResult) {
        MRGSError error = mrgsBankPurchaseResult.getError();
        String errorStr = error != null ? error.getErrorText() : null;
        if (errorStr != null && errorStr.startsWith(BILLING_ERROR_MRGS_PREFIX)) {
            sendGameErrorMetric(BILLING_ERROR_MRGS);
        } else if (errorStr != null && errorStr.startsWith(BILLING_ERROR_GOOGLE_PREFIX)) {
            sendGameErrorMetric(BILLING_ERROR_GOOGLE);
        }
        if (mrgsBankPurchaseResult.getPurchaseItem() != null) {
            onPurchaseFail(mrgsBankPurchaseResult.getPurchaseItem().getSku());
        } else {
            sendGameErrorMetric(PURCHASE_FAILED_ITEM_ZERO);
        }
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult mrgsBankPurchaseResult) {
    }

    @Override
    public void onReceiveProductsResponse(@NonNull MRGSBillingEntities.MRGSBankProductsResponse mrgsBankProductsResponse) {
        List<MRGSBillingProduct> list = mrgsBankProductsResponse.getValidItems();
        // A null or empty valid list returns early, so native updateProducts is not called for
        // that response.
        if (list == null || list.isEmpty()) {
            return;
        }
        // Flat list of "sku;price" pairs, all joined by ';'
        final StringBuilder products = new StringBuilder();
        // Separators go before every pair except the first; items (a, 0.99) and (b, 1.99) give
        // "a;0.99;b;1.99".
        boolean first = true;
        for (MRGSBillingProduct item : list) {
            if (first) {
                first = false;
            } else {
                products.append(';');
            }
            products.append(item.getSku());
            products.append(';');
            products.append(item.getPrice());
        }
        // The string is fully built before posting, and the native update runs on the GL thread.
        BattleCoreActivity.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                updateProducts(products.toString());
            }
        });
    }

    @Override
    public void onReceiveProductsError(@NonNull MRGSBillingEntities.MRGSBankProductsResponse mrgsBankProductsResponse) {
    }

    /**
     * Logs at error level under the activity's TAG; a null message becomes "null".
     */
    public static void logMessage(String message) {
        Log.e(BattleCoreActivity.TAG, message == null ? "null" : message);
    }

    private static void loadAdmanOfferwallIfNeccessary() {
    }

    private static void loadSupersonic(final String userId) {
    }

    private static void loadFyber(final String userId) {
    }

    private static void loadAdmanShowcase() {
    }

    public static native void hasNoFullscreenAds();

    public static native void showedStaticAdvert();

    public static void openFullscreen() {
    }

    public static native void enableAdmanOfferwall(boolean enable);

    public static native void enableAdmanShowcase(boolean enable);

    /**
     * Receives the flat "sku;price;sku;price" string built in onReceiveProductsResponse.
     */
    public static native void updateProducts(String productsString);

    public static native void onPurchaseFail(String productID);

    public static void showAdmanOffers() {

    }

    public static void showTapjoyOffers() {
    }

    public static void openMoreGames() {
    }

    /**
     * Sends value 1 and level 1 under the game-error metric, with the error code as objectId.
     */
    public static void sendGameErrorMetric(int errorCode) {
        sendMetric(STATISTICS_METRIC_ID_GAME_ERROR, 1, 1, errorCode);
    }

    /**
     * Exceptions from MRGSMetrics are logged together with all four arguments and are not
     * rethrown.
     */
    public static void sendMetric(int metricId, int value, int level, int objectId) {
        try {
            MRGSMetrics.addMetric(metricId, value, level, objectId);
        } catch (Exception e) {
            Log.d(StatisticsManager.class.getName(), e.getLocalizedMessage() + " metricId: " + metricId + " value: " + value + " level: " + level + " objectId: " + objectId);
        }
    }

    /**
     * Passes both values unchanged to markUserAsCheater; any exception is only logged.
     */
    public static void sendPlayerStatistics(int limit, int cheaterValue) {
        try {
            MRGSUsers.getInstance().markUserAsCheater(limit, cheaterValue);
        } catch (Exception e) {
            Log.e(StatisticsManager.class.getName(), e.getMessage() == null ? "null" : e.getMessage());
        }
    }
}
