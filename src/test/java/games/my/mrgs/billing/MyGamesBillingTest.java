/*
 * Runs a web-store purchase end to end. The test backend supplies the product list and the
 * checkout pages, and the SDK is started with the my-games substitution. checkout() then plays
 * each page that a purchase opens. The first checkout page makes no payment call and only closes
 * its window, so the delegate hears a cancel. Once webStorePayNext is set, the next page also
 * calls the payment bridge, and a successful purchase arrives carrying the payload. Callbacks come
 * asynchronously, so RecordingDelegate stores them and await polls until they appear.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.BillingTestKit.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;

/**
 * The web store as the main billing ("my-games" substitution): products and checkout page from
 * the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MyGamesBillingTest {
    /**
     * Captures the single-quoted argument of the page's bridge call; for
     * mrgsMarketPaymentCallback('abc'), group 1 is abc. The class [^']* ends the argument at its
     * first quote.
     */
    private static final Pattern PAYMENT = Pattern.compile("mrgsMarketPaymentCallback\\('([^']*)'\\)");

    @Test
    public void sellsTheBackendsProductsThroughItsCheckoutPage() throws Exception {
        // The backend catalogue holds only gems, so coins requested below has to come back among
        // the invalid items.
        TestSdk.backend().state.put("webStoreProducts", Map.of("gems", Map.of(
                "title", "Gems", "localizedPrice", "$1.99", "priceAmount", 1.99, "priceCurrency", "USD")));
        final MRGServiceParams params = MRGServiceParams.init(TestSdk.APP_ID, TestSdk.APP_SECRET, MRGSPlatform.ANDROID);
        // The substitution has to be on the params before MRGService.service reads them; it is
        // what makes getBillingName report my-games.
        params.setBillingSubstitution(MRGSMyGamesBilling.BILLING_MY_GAMES);
        MRGService.service(RuntimeEnvironment.getApplication(), params);
        final Activity activity = BillingTestKit.startActivity();
        final MRGSBilling billing = MRGSBilling.getInstance();
        final RecordingDelegate delegate = new RecordingDelegate();
        billing.setDelegate(delegate);
        assertEquals("my-games", billing.getBillingName());

        // The arguments are sku and type pairs: gems, which the backend knows, and coins, which it
        // does not.
        BillingTestKit.loadProducts(billing, delegate, "gems", "cons", "coins", "cons");
        final MRGSBillingEntities.MRGSBankProductsResponse products = delegate.products.get(0);
        assertEquals("$1.99", products.getValidItems().get(0).getPrice());
        assertEquals(List.of("coins"), products.getInvalidItems());

        // The payment flag is not set yet, so this page closes without paying and the purchase
        // ends as a cancel.
        billing.buyItem("gems");
        checkout(activity);
        await("the cancel", () -> !delegate.cancelled.isEmpty());
        assertEquals("gems", delegate.cancelled.get(0).getProductId());

        // Makes the backend's next checkout page include the payment call, so this purchase
        // succeeds.
        TestSdk.backend().state.put("webStorePayNext", true);
        billing.buyItem("gems", "chest 7");
        checkout(activity);
        await("the purchase", () -> !delegate.successful.isEmpty());
        final MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.successful.get(0);
        assertEquals("gems", result.getProductId());
        assertEquals("chest 7", result.getDeveloperPayload());
        assertTrue(result.getTransaction().getTransactionId().startsWith("MG-"));
    }

    /**
     * Opens the billing screen that the purchase started and plays its checkout page: the page's
     * payment call, if it makes one, then its closing of the window.
     */
    private static void checkout(Activity activity) throws Exception {
        // Other screens (the notification permission's) may start first: the billing one is awaited.
        await("the billing screen", () -> {
            // Peeking leaves the intent queued, so the billing intent can still be taken below.
            // Any other intent is consumed here, so the next poll sees the one behind it.
            final Intent next = shadowOf(activity).peekNextStartedActivity();
            final boolean isBilling = next != null && MyGamesBillingActivity.class.getName().equals(next.getComponent().getClassName());
            if (next != null && !isBilling) {
                shadowOf(activity).getNextStartedActivity();
            }
            return isBilling;
        });
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        // setup() drives the screen through create, start and resume, and during these it loads
        // the checkout URL into its WebView.
        final ActivityController<MyGamesBillingActivity> screen = Robolectric.buildActivity(MyGamesBillingActivity.class, intent).setup();
        final WebView webView = screen.get().findViewById(R.id.web_view);
        final String url = shadowOf(webView).getLastLoadedUrl();
        // The checkout URL has to name both the product being bought and the user.
        assertTrue(url, url.contains("product_id=gems") && url.contains("user_id=42"));

        final String page;
        // The page is fetched directly from the URL the screen loaded, because the shadow WebView
        // runs no page and would never produce the script.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        final Matcher payment = PAYMENT.matcher(page);
        if (payment.find()) {
            // The bridge registered under MRGSBilling is called by reflection, as the page's
            // script would call it; setAccessible lets the call through even when the bridge class
            // is not public.
            final Object bridge = shadowOf(webView).getJavascriptInterface("MRGSBilling");
            final Method callback = bridge.getClass().getMethod("mrgsMarketPaymentCallback", String.class);
            callback.setAccessible(true);
            callback.invoke(bridge, payment.group(1));
        }
        // Every checkout page has to close its window. onCloseWindow ends the screen's flow, and
        // without a payment before it that end is reported as a cancel.
        assertTrue(page, page.contains("window.close()"));
        shadowOf(webView).getWebChromeClient().onCloseWindow(webView);
        // The screen is torn down so that the next purchase's checkout builds a fresh one.
        screen.pause().stop().destroy();
    }
}
