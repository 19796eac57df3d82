/*
 * Turns store-specific purchase data into AppsFlyer purchase events and forwards generic events,
 * subscriptions, trials and session tracking to a single AppsFlyerImpl. init reports failures to
 * the integration check and the log and returns false rather than throwing. Each store method
 * pulls the product id, price and currency from a map and skips the event when a required key is
 * missing. It then normalises the price and calls sendPurchase. Micros prices are scaled to
 * currency units, and a non-zero discount replaces the list price except for test purchases, which
 * send 0.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Map;

public final class AnalyticsImpl extends MRGSAnalytics {
    private static final String TAG = MRGSAnalytics.class.getSimpleName();

    /**
     * One wrapper for the lifetime of this object; getAppsFlyer hands this same instance to
     * callers.
     */
    private final AppsFlyerImpl appsFlyer = new AppsFlyerImpl();

    @NonNull
    private String getGoogleOrderId(String googleData) {
        // Parses the purchase JSON and reads orderId. A parse failure, a null map or a non-string
        // value all yield an empty string instead of an exception.
        try {
            MRGSMap dataDict = MRGSJson.mapWithString(googleData);
            if (dataDict != null) {
                return (String) dataDict.get("orderId", "");
            }
        } catch (Exception ignored) {}

        return "";
    }

    @NonNull
    private String getTransactionId(@NonNull MRGSMap sendingParams) {
        // A missing key yields the "" default. A value of another type throws ClassCastException,
        // which is caught here and also yields "".
        try {
            return (String) sendingParams.get("transaction_id", "");
        } catch (Exception e) {
            return "";
        }
    }

    @NonNull
    @Override
    public MRGSAppsFlyer getAppsFlyer() {
        return appsFlyer;
    }

    boolean init(@NonNull Context context, @NonNull MRGServiceParams serviceParams, MRGSAppsFlyerParams params) {
        if (params == null) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "AppsFlyerParams is null");
            MRGSLog.error(TAG + " initialisation failed, cause: AppsFlyerParams is null");
            return false;
        }

        // OAID collection is switched on only for the Huawei platform, and it is set before init
        // runs.
        boolean isHuawei = serviceParams.getPlatform() == MRGSPlatform.HUAWEI;
        appsFlyer.setCollectOaid(isHuawei);

        try {
            appsFlyer.init(context, params, serviceParams.isUserAnonymizationEnabled());
            return true;
        } catch (RuntimeException error) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "init error: " + error);
            MRGSLog.error(TAG + " init error", error);
            return false;
        }
    }

    @Override
    public void sendEvent(@NonNull String event, Map<String , Object> values) {
        appsFlyer.sendEvent(event, values);
    }

    void start(@NonNull Activity activity) {
        appsFlyer.start(activity);
    }

    void trackAmazonPurchase(@NonNull MRGSMap item) {
        Object itemId = item.get("productIdentifier");
        Object itemAmount = item.get("price_amount");
        Object itemCurrency = item.get("price_currency_code");
        Object itemType = item.get("type");
        // Quantity defaults to 1 when the key is absent. The value is cast, so a non-Integer
        // stored there would throw.
        int itemQuantity = (Integer) item.get("quantity", 1);

        // Unlike the other stores, currency is not required here. A missing or empty currency
        // falls back to USD below.
        if (itemId == null || itemAmount == null || itemType == null) {
            return;
        }

        String itemIdStr = itemId.toString();
        String transactionId = getTransactionId(item);
        // The amount is parsed as-is with no micros scaling, so "0.99" is sent as 0.99.
        double amount = Double.parseDouble(itemAmount.toString());
        String currencyCode = itemCurrency == null ? null : itemCurrency.toString();

        if (!MRGSStringUtils.isNotEmpty(currencyCode)) {
            currencyCode = "USD";
        }

        appsFlyer.sendPurchase(itemIdStr, transactionId, currencyCode, itemQuantity, amount);
    }

    void trackHuaweiPurchase(@NonNull MRGSMap item, boolean isTest) {
        Object itemId = item.get("productId");
        Object itemAmount = item.get("price_amount_micros");
        Object itemCurrency = item.get("price_currency_code");
        Object itemType = item.get("type");
        Object discountPrice = item.get("discount_price");
        int itemQuantity = (Integer) item.get("quantity", 1);

        if (itemId == null || itemAmount == null || itemCurrency == null || itemType == null) {
            return;
        }

        String itemIdStr = itemId.toString();
        String transactionId = getTransactionId(item);
        // Micros to currency units, for example 990000 * 0.000001 = 0.99.
        double amount = Double.valueOf(itemAmount.toString()) * 0.000001;
        double discount = Double.valueOf(discountPrice.toString());
        String currencyCode = itemCurrency.toString();
        // Test purchases send revenue 0. Otherwise a discount of 0 means none was found and the
        // full amount is sent, for example discount 0 with 1990000 micros sends 1.99.
        if (isTest) {
            discount = 0;
        }
        else {
            discount = discount != 0 ? discount : amount;
        }

        appsFlyer.sendPurchase(itemIdStr, transactionId, currencyCode, itemQuantity, discount);
    }

    void trackPurchase(String productJson, String purchaseData, int itemQuantity, double discountPrice, boolean isTest) {
        MRGSMap item = MRGSJson.mapWithString(productJson);
        if (item == null) {
            return;
        }

        Object itemId = item.get("productId");
        Object itemAmount = item.get("price_amount_micros");
        Object itemCurrency = item.get("price_currency_code");
        Object itemType = item.get("type");

        if (itemId == null || itemAmount == null || itemCurrency == null || itemType == null) {
            return;
        }

        String itemIdStr = itemId.toString();
        // For Google the transaction id is the orderId inside the purchase JSON, not a
        // transaction_id key.
        String orderId = getGoogleOrderId(purchaseData);
        double amount = Double.valueOf(itemAmount.toString()) * 0.000001;
        String currencyCode = itemCurrency.toString();
        // The caller supplies discountPrice, and 0 means no discount. For example, 0 with 4990000
        // micros sends 4.99, while 2.5 sends 2.5.
        if (isTest) {
            discountPrice = 0;
        }
        else {
            discountPrice = discountPrice != 0 ? discountPrice : amount;
        }

        appsFlyer.sendPurchase(itemIdStr, orderId, currencyCode, itemQuantity, discountPrice);
    }

    void  trackSamsungPurchase(@NonNull MRGSMap item, boolean isTest) {
        Object itemId = item.get("productId");
        Object itemAmount = item.get("price_amount_micros");
        Object itemCurrency = item.get("price_currency_code");
        Object itemType = item.get("type");
        Object discountPrice = item.get("discount_price");
        int itemQuantity = (Integer) item.get("quantity", 1);

        if (itemId == null || itemAmount == null || itemCurrency == null || itemType == null) {
            return;
        }


        String itemIdStr = itemId.toString();
        String transactionId = getTransactionId(item);
        double amount = Double.valueOf(itemAmount.toString()) * 0.000001;
        double discount = Double.valueOf(discountPrice.toString());
        String currencyCode = itemCurrency.toString();
        // Same revenue rule as Huawei: 0 for tests, otherwise the discount if non-zero, else the
        // scaled list price.
        if (isTest) {
            discount = 0;
        }
        else {
            discount = discount != 0 ? discount : amount;
        }

        appsFlyer.sendPurchase(itemIdStr, transactionId, currencyCode, itemQuantity, discount);
    }

    void trackSubscription(@NonNull SubscriptionEvent event) {
        appsFlyer.sendSubscription(event);
    }

    void trackTotalSession() {
        // Posted to the UI thread, so the AppsFlyer call runs there whatever thread calls this
        // method.
        MRGSThreadUtil.runOnUiThread(appsFlyer::trackTotalSession);
    }

    void trackTrial(@NonNull TrialEvent event) {
        appsFlyer.sendTrial(event);
    }
}
