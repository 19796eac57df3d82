/*
 * Robolectric tests of the engine's store calls on StatisticsManager, run against the stub billing
 * client and backend. launch() registers two products and authorizes a user; every test loads
 * products before buying. Each test checks what reached the engine through the "[native]" lines of
 * Game.printed(), and also the backend's receipt checks, dispatcher logs, app events or sent
 * metrics.
 */
package ru.pelraro.games.BattleCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.facebook.appevents.AppEventsLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import ru.pelraro.games.BattleCore.messages.SharedMessageDispatcher;

/**
 * The engine's calls about the store: its products, buying and whether billing is there.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * The engine's product line: each known id with its price; the unknown id is left out.
     */
    private static final String PRODUCTS = "[native] updateProducts(\"gems_small;$0.99;gems_big;$4.99\") on GLThread";

    @Before
    public void launch() throws Exception {
        Game.launch();
        BillingClient.addProduct("{\"productId\":\"gems_small\",\"type\":\"inapp\",\"title\":\"Gems\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        BillingClient.addProduct("{\"productId\":\"gems_big\",\"type\":\"inapp\",\"title\":\"Gems\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}");
        StatisticsManager.authorize(42);
        Game.settle();
    }

    private static void loadProducts() {
        // Asks for three ids, one the store lacks, then waits until the engine line appears.
        StatisticsManager.getProductsInfo("gems_small;gems_big;gems_unknown");
        assertTrue(Game.await(() -> Game.printed().contains(PRODUCTS)));
    }

    private static List<String> nativeLines() {
        // Only "[native]" lines are what the engine received; other printed lines are ignored.
        return Game.printed().stream().filter(line -> line.startsWith("[native]")).toList();
    }

    @Test
    public void theStoresProductsReachTheEngineOnTheGlThreadAndUnknownOnesNever() {
        assertTrue(StatisticsManager.isBillingAvailable());
        // A request for the unknown id alone must add no engine line, so the list checked below
        // holds exactly one entry.
        StatisticsManager.getProductsInfo("gems_unknown");
        loadProducts();
        assertEquals(List.of(PRODUCTS), nativeLines());
    }

    @Test
    public void anUnpaidPurchaseIsCancelledQuietlyAndAPaidOneIsValidatedAndReported() {
        loadProducts();
        // This buy isn't paid and must reach the engine with nothing; payNextPurchase makes only
        // the second buy paid.
        StatisticsManager.buy("gems_small");
        Game.settle();
        BillingClient.payNextPurchase();
        StatisticsManager.buy("gems_small");
        // Two lines: the product list plus setFastExchange from the paid purchase.
        assertTrue(Game.await(() -> nativeLines().size() == 2));
        assertEquals(List.of(PRODUCTS, "[native] setFastExchange() on SDK 35 Main Thread"), nativeLines());
        // Exactly one receipt check, so the unpaid attempt never reached validation.
        assertEquals(1, TestSdk.backend().requests("BankCheckReceipt").size());
        assertEquals("gems_small", TestSdk.request("BankCheckReceipt").field("transactionIdentifier"));
        final String message = ShadowLog.getLogsForTag(SharedMessageDispatcher.class.getName()).get(2).msg;
        assertTrue(message, message.startsWith("dispatchCustomMessage PurchaseCompleteMessage(productId=gems_small, transactionId=GPA."));
        assertEquals(1, AppEventsLogger.events.size());
        assertEquals("fb_mobile_purchase", AppEventsLogger.events.get(0).getKey());
        assertEquals("gems_small", AppEventsLogger.events.get(0).getValue().getString("fb_content_id"));
    }

    @Test
    public void aFailedPurchaseTellsTheEngineOrCountsAMissingItem() {
        loadProducts();
        StatisticsManager.buy("gems_unknown");
        assertTrue(Game.await(() -> Game.printed().contains("[native] onPurchaseFail(\"gems_unknown\") on SDK 35 Main Thread")));

        // an "[MRGS]" error: no user to buy for
        MRGSUsers.getInstance().logoutCurrentUser();
        StatisticsManager.buy("gems_big");
        assertTrue(Game.await(() -> Game.printed().contains("[native] onPurchaseFail(\"gems_big\") on SDK 35 Main Thread")));
        // Metric 204 with BILLING_ERROR_MRGS records the failure caused by the logged-out user.
        assertTrue(Game.metricSent(204, StatisticsManager.BILLING_ERROR_MRGS));

        // no product id from the engine: no item to fail
        StatisticsManager.buy(null);
        assertTrue(Game.metricSent(204, StatisticsManager.PURCHASE_FAILED_ITEM_ZERO));
        // Three lines: the product list and two onPurchaseFail; buy(null) adds none.
        assertEquals(3, nativeLines().size());
    }
}
