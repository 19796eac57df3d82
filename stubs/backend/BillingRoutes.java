// Stand-in for the SDK's backend server: the billing answers (purchase validation, the web store).
package backend;

import com.android.billingclient.api.BillingClient;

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
 * BankCheckReceipt validates a Google Play receipt ({"signature", "data"}) with the store's signing
 * key kept in Backend.state ("playSigningKey"): the data must carry that key's signature, be for
 * the product asked about and be paid. The first validation of a transaction is marked as such; a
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
        if (!"google".equals(request.field("billing"))) {
            return Map.of("errorText", "Billing is not supported: " + request.field("billing"));
        }
        final JSONObject data;
        try {
            final JSONObject receipt = new JSONObject(String.valueOf(request.field("transactionReceipt")));
            final String signed = receipt.getString("data");
            if (!sign(String.valueOf(backend.state.get("playSigningKey")), signed).equals(receipt.optString("signature"))) {
                return Map.of("errorText", "Receipt signature doesn't check out");
            }
            data = new JSONObject(signed);
        } catch (JSONException e) {
            return Map.of("errorText", "Receipt can't be read: " + e.getMessage());
        }
        if (!data.optString("productId").equals(request.field("transactionIdentifier"))) {
            return Map.of("errorText", "Receipt is for another product: " + data.optString("productId"));
        }
        if (data.optInt("purchaseState", -1) != 0) {
            return Map.of("errorText", "Purchase is not paid");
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
        return answer;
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

    private static String sign(String key, String data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || String.valueOf(value).isEmpty();
    }
}
