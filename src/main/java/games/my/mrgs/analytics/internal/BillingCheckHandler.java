/*
 * Handles the server's reply to a purchase-validation upload and turns a fresh, successful
 * validation into an AppsFlyer event. uploadFinished parses the response and drops it when it
 * lacks an action, carries errorText, or was already reported. It routes subscriptions to trial or
 * subscription events and everything else to trackPurchase. trackPurchase tries Google, Samsung,
 * Huawei and Amazon data in that order and stops at the first store whose data is present. Each
 * store handler casts the shared MRGSAnalytics instance to AnalyticsImpl to send the event. The
 * discount price found in the POST body is copied into SENDING_PARAMS and then into the store item
 * before sending.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

final class BillingCheckHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    private static final String J_TRIAL_PERIOD = "isTrialPeriod";
    private static final String J_FIRST_CLIENT_VALIDATION = "isFirstClientValidation";
    private static final String J_SEND_TO_AF = "sendToAf";
    private static final String J_INTRO_OFFER_PERIOD = "isInIntroOfferPeriod";
    private static final String J_DISCOUNT_PRICE = "discount_price";
    private static final String J_IS_TEST_PURCHASE = "isTestPurchase";
    private static final String J_OFFER_PRICE = "offerPrice";

    @Override
    public void uploadFailed(MRGSMap request, String error, MRGSMap result) {
        // Nop
    }

    @Override
    public void uploadFinished(String responseBody, MRGSMap request) {
        if (request == null) {
            return;
        }

        // The request holds POST and SENDING_PARAMS.
        MRGSMap responseMap = MRGSJson.mapWithString(responseBody);
        if (responseMap == null) {
            return;
        }

        // A response without an action key is ignored, and so is one that carries errorText.
        if (responseMap.valueForKey("action") == null) {
            return;
        }

        if (responseMap.valueForKey("errorText") != null) {
            return;
        }

        if (!isAlreadySent(responseMap)) {
            MRGSLog.vp("MRGSAnalytics trackPurchase: " + responseMap);

            // The subscription check reads productType from POST. The response's isTrialPeriod
            // flag, false when absent, chooses between a trial and a subscription event.
            if (isPurchaseSubscription(request)) {
                if (MapUtils.get(responseMap, J_TRIAL_PERIOD, false)) {
                    trackTrial(responseMap, request);
                } else {
                    trackSubscription(responseMap, request);
                }
            } else {
                trackPurchase(responseMap, request);
            }
        } else {
            MRGSLog.vp("MRGSAnalytics trackPurchase was sent before: " + responseMap);
        }
    }

    private void trackPurchase(@NonNull MRGSMap responseMap, @NonNull MRGSMap request) {
        MRGSMap sendingParams = (MRGSMap) request.get("SENDING_PARAMS");
        MRGSMap postParams = MapUtils.get(request, "POST", null);
        if (sendingParams == null) {
            MRGSLog.vp("MRGSAnalytics trackPurchase, failed: sending params is null");
            return;
        }

        // The offer price is copied into SENDING_PARAMS as discount_price only during an
        // intro-offer period. The store handlers read it from there.
        boolean isInIntroOfferPeriod = MapUtils.get(responseMap, J_INTRO_OFFER_PERIOD, false);
        if (postParams != null && isInIntroOfferPeriod) {
            tryToAddDiscountPrice(sendingParams, postParams);
        }

        // The test flag is an integer, and only the value 1 counts as a test; 0, -1 or an absent
        // key mean a real purchase.
        boolean isTestPurchase = MapUtils.get(responseMap, J_IS_TEST_PURCHASE, 0) == 1;
        // Order matters: the first handler that finds its store data sends the event and returns
        // true. If none match, the purchase is logged as unknown.
        if (trackGooglePurchase(sendingParams, isTestPurchase)) { return; }
        if (trackSamsungPurchase(sendingParams, isTestPurchase)) { return; }
        if (trackHuaweiPurchase(sendingParams, isTestPurchase)) { return; }
        if (trackAmazonPurchase(responseMap, postParams)) { return; }
        MRGSLog.error("MRGSAnalytics trackPurchase, failed: unknown params: " + sendingParams);
    }

    /**
     * All three Google fields must be non-empty. If any is empty, the Google path is declined so
     * the later stores are tried.
     */
    private boolean checkGooglePurchaseParams(String itemSKU, String purchaseData, String signature) {
        if (MRGSStringUtils.isEmpty(itemSKU)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }

        if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }

        if (MRGSStringUtils.isEmpty(signature)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }

        return true;
    }

    /**
     * Accepts the price as a numeric string or a Double, for example "1.49" becomes 1.49. Any
     * other type, including Integer or an absent key, yields 0, which downstream means use the
     * list price.
     */
    private double getDiscountPriceFromParams(MRGSMap requestParams) {
        Object discountPriceObj = requestParams.get(J_DISCOUNT_PRICE);
        if (discountPriceObj instanceof String) {
            return Double.parseDouble((String) discountPriceObj);
        } else if (discountPriceObj instanceof Double) {
            return (Double) discountPriceObj;
        }
        
        return 0d;
    }

    private void tryToAddDiscountPrice(MRGSMap sendingParams, MRGSMap request) {
        // Reads POST.product.offerPrice.price. A missing product or offerPrice leaves
        // SENDING_PARAMS unchanged. An offerPrice without a price stores an Integer 0, which
        // getDiscountPriceFromParams turns into 0.
        MRGSMap product = MapUtils.get(request, "product", new MRGSMap());
        if (product.isEmpty() || !product.containsKey(J_OFFER_PRICE)) {
            return;
        }

        MRGSMap offerPrice = MapUtils.get(product, J_OFFER_PRICE, null);
        if (offerPrice == null) {
            return;
        }

        Object discount = MapUtils.get(offerPrice, "price", 0);
        sendingParams.put(J_DISCOUNT_PRICE, discount);
    }

    private boolean trackGooglePurchase(@NonNull MRGSMap sendingParams, boolean isTest) {
        String itemSKU = (String) sendingParams.get("GOOGLE_ITEM");
        String purchaseData = (String) sendingParams.get("GOOGLE_DATA");
        String signature = (String) sendingParams.get("GOOGLE_SIGNATURE");
        // Quantity defaults to 1 when the key is absent.
        int quantity = (Integer) sendingParams.get("quantity", 1);
        double discountPrice = getDiscountPriceFromParams(sendingParams);
        if (!checkGooglePurchaseParams(itemSKU, purchaseData, signature)) {
            return false;
        }

        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackPurchase(itemSKU, purchaseData, quantity, discountPrice, isTest);
        return true;
    }

    private boolean trackHuaweiPurchase(@NonNull MRGSMap sendingParams, boolean isTest) {
        MRGSMap item = (MRGSMap) sendingParams.get("HUAWEI_ITEM");
        if (item == null) {
            return false;
        }
        double discountPrice = getDiscountPriceFromParams(sendingParams);
        // The discount is written into the store item map itself, because AnalyticsImpl reads
        // discount_price from that map.
        item.put(J_DISCOUNT_PRICE, discountPrice);
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackHuaweiPurchase(item, isTest);
        return true;
    }

    private boolean trackSamsungPurchase(@NonNull MRGSMap sendingParams, boolean isTest) {
        MRGSMap item = (MRGSMap) sendingParams.get("SAMSUNG_ITEM");
        if (item == null) {
            return false;
        }
        double discountPrice = getDiscountPriceFromParams(sendingParams);
        item.put(J_DISCOUNT_PRICE, discountPrice);
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackSamsungPurchase(item, isTest);
        return true;
    }

    private boolean trackAmazonPurchase(@NonNull MRGSMap responseMap, @NonNull MRGSMap request) {
        // The request here is the POST body. Amazon is recognised by its billing field; the amount
        // comes from the server's paymentAmount and the transaction id from POST.
        String billing = (String) request.get("billing");
        if (billing == null || !billing.equals("amazon")) {
            return false;
        }

        MRGSMap item = (MRGSMap)request.get("product");
        if (item == null) {
            return false;
        }

        item.put("price_amount", responseMap.get("paymentAmount"));
        item.put("transaction_id", request.get("transactionId"));

        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackAmazonPurchase(item);
        return true;
    }

    private void trackSubscription(@NonNull MRGSMap responseMap, @NonNull MRGSMap request) {
        MRGSMap postParams = MapUtils.get(request, "POST", null);
        if (postParams == null) {
            MRGSLog.vp("MRGSAnalyticsModule trackSubscription, failed: post params is null");
            return;
        }

        if (!isAllowSendSubscriptionToAf(responseMap)) {
            return;
        }

        try {
            // The second argument is true only when status is exactly 0. The intro-offer and test
            // flags default to false when absent.
            SubscriptionEvent event = SubscriptionEvent.newEvent(postParams,
                    (Integer) responseMap.get("status", -1) == 0,
                    MapUtils.get(responseMap, J_INTRO_OFFER_PERIOD, false),
                    MapUtils.get(responseMap, J_IS_TEST_PURCHASE, 0) == 1);

            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackSubscription(event);
        } catch (Throwable throwable) {
            MRGSLog.vp("MRGSAnalyticsModule trackSubscription, failed: " + throwable);
        }
    }

    private void trackTrial(@NonNull MRGSMap responseMap, @NonNull MRGSMap request) {
        MRGSMap postParams = MapUtils.get(request, "POST", null);
        if (postParams == null) {
            MRGSLog.vp("MRGSAnalyticsModule trackTrial, failed: post params is null");
            return;
        }

        if (!isAllowSendSubscriptionToAf(responseMap)) {
            return;
        }

        try {
            TrialEvent event = TrialEvent.newEvent(postParams);
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackTrial(event);
        } catch (Throwable throwable) {
            MRGSLog.vp("MRGSAnalyticsModule trackTrial, failed: " + throwable);
        }
    }

    private boolean isPurchaseSubscription(MRGSMap request) {
        MRGSMap postParams = MapUtils.get(request, "POST", null);
        if (postParams == null) {
            MRGSLog.vp("MRGSAnalyticsModule isPurchaseSubscription, failed: post params is null");
            return false;
        }

        String productType = MapUtils.get(postParams, "productType", null);
        return AppsFlyerUtils.isSubscriptions(productType);
    }

    private boolean isAllowSendSubscriptionToAf(MRGSMap responseMap) {
        // sendToAf defaults to true, so only an explicit false suppresses subscription and trial
        // events.
        return MapUtils.get(responseMap, J_SEND_TO_AF, true);
    }

    /**
     * A negative or missing status means the event was already sent. With a non-negative status,
     * isFirstClientValidation decides when present, and true means the event is new. Without that
     * key, only status 0 is new. For example, status 0 with no flag is sent, status 2 with no flag
     * is skipped, and status 2 with the flag true is sent.
     */
    private boolean isAlreadySent(@NonNull MRGSMap responseMap) {
        int status = (Integer) responseMap.get("status", -1);
        MRGSLog.vp("MRGSAnalytics status: " + status);

        if (status >= 0) {
            if (responseMap.containsKey(J_FIRST_CLIENT_VALIDATION)) {
                boolean isFirstClientValidation = (Boolean) responseMap.get(J_FIRST_CLIENT_VALIDATION, false);
                MRGSLog.vp("MRGSAnalytics isFirstClientValidation: " + isFirstClientValidation);
                return !isFirstClientValidation;
            } else {
                return status != 0;
            }
        } else {
            return true;
        }
    }
}
