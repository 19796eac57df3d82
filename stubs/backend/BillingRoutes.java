// Stand-in for the SDK's backend server: the billing answers (purchase validation, the web store).
package backend;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.BillingClient;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;
import com.huawei.hms.iap.IapClient;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * BankCheckReceipt validates a store's receipt with the server's key for that store, kept in
 * Backend.state: a Google Play or Huawei receipt ({"signature", "data"}) must carry the signature
 * of "playSigningKey" or "huaweiSigningKey", a Facebook signed request that of "facebookAppSecret";
 * an Amazon receipt or a Samsung purchase id is asked of the store's verification with
 * "amazonSharedSecret" or "samsungServiceKey". The receipt must be for the product asked about and
 * paid (an Amazon answer says what was paid). The first validation of a transaction is marked as such; a
 * subscription whose offer price is 0 is in its free trial. BankFinishReceipt closes a validated
 * transaction; HandleException takes a report with a description.
 *
 * The web store sells what Backend.state "webStoreProducts" holds (sku to a map of title,
 * description, localizedPrice, priceAmount, priceCurrency), set by the caller. Its checkout page
 * hands the payment to the SDK's page bridge only if Backend.state "webStorePayNext" was set (it
 * is used up); otherwise the page just closes. A checkout without a known product, user or app is
 * refused with 400.
 */
final class BillingRoutes {
    private BillingRoutes() {
    }

    static void install(Backend backend) {
        backend.state.put("playSigningKey", BillingClient.SIGNING_KEY);
        backend.state.put("huaweiSigningKey", IapClient.SIGNING_KEY);
        backend.state.put("facebookAppSecret", InAppPurchaseLibrary.APP_SECRET);
        backend.state.put("amazonSharedSecret", PurchasingService.SHARED_SECRET);
        backend.state.put("samsungServiceKey", IapHelper.SERVICE_KEY);
        final Set<String> validated = ConcurrentHashMap.newKeySet();
        final AtomicInteger webOrders = new AtomicInteger();

        backend.route("BankCheckReceipt", request -> checkReceipt(backend, request, validated));
        backend.route("BankFinishReceipt", request -> {
            final Object transactionId = request.field("transactionId");
            return validated.contains(String.valueOf(transactionId))
                    ? "OK" : Map.of("errorText", "Unknown transaction: " + transactionId);
        });
        backend.route("HandleException", request ->
                isEmpty(request.field("Description")) ? Map.of("errorText", "No description") : "OK");
        backend.route("billing_products", request -> webStoreProducts(backend, request));
        backend.route("market", request -> checkoutPage(backend, request, webOrders));
    }

    private static Object checkReceipt(Backend backend, Backend.Request request, Set<String> validated) {
        final String problem = receiptProblem(backend, request);
        if (problem != null) {
            return Map.of("errorText", problem);
        }
        final double offerPrice = price(request.field("product", "offerPrice", "price"));
        final boolean isSubscription = "subs".equals(request.field("productType"));
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("response", "Receipt is valid");
        answer.put("status", 0);
        answer.put("isFirstClientValidation", validated.add(String.valueOf(request.field("transactionId"))));
        answer.put("isTestPurchase", 0);
        answer.put("sendToAf", true);
        answer.put("isTrialPeriod", isSubscription && offerPrice == 0);
        answer.put("isInIntroOfferPeriod", isSubscription && offerPrice > 0);
        if ("amazon".equals(request.field("billing"))) {
            // What the buyer paid: the product's price shown by the store, such as "$1.99".
            answer.put("paymentAmount", price(String.valueOf(request.field("product", "price")).replaceAll("[^0-9.]", "")));
        }
        return answer;
    }

    /**
     * Why the store's receipt is refused, or null when it checks out: it comes from the store (its
     * signature, or the store's own verification, holds with the server's key), it is for the
     * product asked about, and it is paid.
     */
    private static String receiptProblem(Backend backend, Backend.Request request) {
        final Object billing = request.field("billing");
        final String sku = String.valueOf(request.field("transactionIdentifier"));
        final String transactionId = String.valueOf(request.field("transactionId"));
        final String receipt = String.valueOf(request.field("transactionReceipt"));
        if ("google".equals(billing) || "huawei".equals(billing)) {
            // {"signature", "data"}: the store's signed purchase JSON.
            final JSONObject data;
            try {
                final JSONObject signed = new JSONObject(receipt);
                final String key = String.valueOf(backend.state.get("google".equals(billing) ? "playSigningKey" : "huaweiSigningKey"));
                if (!Base64.getEncoder().encodeToString(mac(key, signed.getString("data"))).equals(signed.optString("signature"))) {
                    return "Receipt signature doesn't check out";
                }
                data = new JSONObject(signed.getString("data"));
            } catch (JSONException e) {
                return "Receipt can't be read: " + e.getMessage();
            }
            if (!data.optString("productId").equals(sku)) {
                return "Receipt is for another product: " + data.optString("productId");
            }
            return data.optInt("purchaseState", -1) == 0 ? null : "Purchase is not paid";
        } else if ("facebook-cloud".equals(billing)) {
            // A signed request: the signature, a dot and the payment's JSON, both base64url.
            final String[] parts = receipt.split("\\.");
            final Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            final String payload = parts.length == 2 ? new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8) : "";
            if (parts.length != 2 || !base64.encodeToString(mac(String.valueOf(backend.state.get("facebookAppSecret")), payload)).equals(parts[0])) {
                return "Receipt signature doesn't check out";
            }
            final JSONObject payment;
            try {
                payment = new JSONObject(payload);
            } catch (JSONException e) {
                return "Receipt can't be read: " + e.getMessage();
            }
            if (!payment.optString("paymentID").equals(transactionId)) {
                return "Receipt is for another payment: " + payment.optString("paymentID");
            }
            return payment.optString("productID").equals(sku) ? null : "Receipt is for another product: " + payment.optString("productID");
        } else if ("amazon".equals(billing)) {
            // Asked of the store's receipt verification service, which knows the receipts it gave.
            final Receipt verified = PurchasingService.verifyReceipt(String.valueOf(backend.state.get("amazonSharedSecret")),
                    String.valueOf(request.field("transactionUser")), transactionId);
            if (verified == null) {
                return "Receipt doesn't check out";
            }
            return verified.getSku().equals(sku) ? null : "Receipt is for another product: " + verified.getSku();
        } else if ("samsung".equals(billing)) {
            // Asked of the store's verification with the purchase id, the receipt.
            final PurchaseVo verified = IapHelper.verifyPurchase(String.valueOf(backend.state.get("samsungServiceKey")), receipt);
            if (verified == null || !verified.getPaymentId().equals(transactionId)) {
                return "Receipt doesn't check out";
            }
            return verified.getItemId().equals(sku) ? null : "Receipt is for another product: " + verified.getItemId();
        }
        return "Billing is not supported: " + billing;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> webStoreProducts(Backend backend, Backend.Request request) {
        final Map<String, Map<String, Object>> catalog =
                (Map<String, Map<String, Object>>) backend.state.getOrDefault("webStoreProducts", Map.of());
        final List<Object> products = new ArrayList<>();
        final Object skus = request.field("skus");
        for (Object sku : skus instanceof List ? (List<Object>) skus : List.of()) {
            if (catalog.containsKey(String.valueOf(sku))) {
                final Map<String, Object> product = new LinkedHashMap<>(catalog.get(String.valueOf(sku)));
                product.put("productId", sku);
                product.put("linkToMarket", backend.url() + "/market/checkout");
                products.add(product);
            }
        }
        return products;
    }

    @SuppressWarnings("unchecked")
    private static Backend.Reply checkoutPage(Backend backend, Backend.Request request, AtomicInteger webOrders) {
        final Map<String, Map<String, Object>> catalog =
                (Map<String, Map<String, Object>>) backend.state.getOrDefault("webStoreProducts", Map.of());
        final Map<String, Object> product = catalog.get(String.valueOf(request.get.get("product_id")));
        if (product == null || isEmpty(request.get.get("user_id")) || isEmpty(request.get.get("app_id"))) {
            return page(400, "<p>Invalid checkout parameters.</p>");
        }
        final String title = "<h1>" + product.get("title") + " - " + product.get("localizedPrice") + "</h1>";
        if (backend.state.remove("webStorePayNext") == null) {
            return page(200, title + "<p>Not paid.</p><script>window.close();</script>");
        }
        final String payment = new JSONObject(Map.of("code", 0, "message", "", "orderId", "MG-" + webOrders.incrementAndGet())).toString();
        return page(200, title + "<p>Paid.</p><script>MRGSBilling.mrgsMarketPaymentCallback('" + payment + "');window.close();</script>");
    }

    private static Backend.Reply page(int status, String body) {
        return new Backend.Reply(status, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * NaN when there is no price or it isn't a number.
     */
    private static double price(Object value) {
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static byte[] mac(String key, String data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || String.valueOf(value).isEmpty();
    }
}
