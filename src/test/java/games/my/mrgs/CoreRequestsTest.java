/*
 * Each test starts the SDK, calls public SDK entry points, then reads back the requests those
 * calls produced by name. The cases cover user login, cheater reports, JSON data and logout;
 * metric batching and the two purchase paths; cookie and social calls; and the fields the SDK adds
 * to tracked events.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import backend.Backend;
import games.my.mrgs.internal.MRGSUsersImpl;
import games.my.mrgs.tracker.MRGSTracker;

/**
 * What the SDK's public calls send to the backend once it is started from MRGService.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRequestsTest {

    @Before
    public void setUp() {
        TestSdk.start();
        // Clearing after start drops any requests sent during start-up, so each test sees only the
        // requests from its own calls.
        TestSdk.backend().clear();
    }

    @Test
    public void usersLogInPersistAndLogOut() {
        final MRGSUsers users = MRGSUsers.getInstance();
        // An empty id comes first. The single userLogin counted below shows that the empty id
        // sends no login.
        users.setUserId("");
        users.setUserId("42");
        assertEquals("42", TestSdk.request("userLogin").field("user", "userId"));
        assertEquals(1, TestSdk.backend().requests("userLogin").size());
        // A fresh MRGSUsersImpl reads the same current id, so the id is kept beyond the instance
        // that set it.
        assertEquals("42", new MRGSUsersImpl().getCurrentUserId());

        users.markUserAsCheater(5, 9);
        final Backend.Request cheater = TestSdk.request("userCheater");
        // want and have arrive as strings, even though markUserAsCheater took ints.
        assertEquals("5", cheater.field("params", "want"));
        assertEquals("9", cheater.field("params", "have"));
        users.sendUserJsonData("{\"level\":3}");
        // The JSON data request is tagged with the logged-in user's id.
        assertEquals("42", TestSdk.request("userJsonData").field("userId"));

        users.logoutCurrentUser();
        // After logout, both the singleton and a fresh MRGSUsersImpl report no user.
        assertNull(users.getCurrentUserId());
        assertNull(new MRGSUsersImpl().getCurrentUserId());
    }

    @Test
    public void metricsGoOutInBatchesOfFiveAndPurchasesAsTheirKind() {
        // The first metric goes out at once; later ones wait until five are stored.
        for (int i = 1; i <= 6; i++) {
            MRGSMetrics.addMetric(10, i, 1, 7);
        }
        assertEquals(1, ((List<?>) Backend.parseJson(TestSdk.request("event_metrics_add").body)).size());
        // The index 2 picks the second event_metrics_add. Going by the comment above, it holds the
        // five metrics that followed the first. metricId and objectId come from the addMetric
        // arguments, and the SDK adds a device id.
        final List<?> sent = (List<?>) Backend.parseJson(TestSdk.request("event_metrics_add", 2).body);
        assertEquals(5, sent.size());
        final Map<?, ?> first = (Map<?, ?>) sent.get(0);
        assertEquals(10, first.get("metricId"));
        assertEquals(7, first.get("objectId"));
        assertNotNull(first.get("deviceId"));

        // A custom purchase goes out as payments_notify, with the transaction id at top level and
        // the sku under productParams.
        MRGSMetrics.addPurchase(MRGSPurchaseEvent.custom(MRGSRevenue.newBuilder("gems", "tx-1", 1.99f, "USD").build()));
        final Backend.Request custom = TestSdk.request("payments_notify");
        assertEquals("tx-1", custom.field("transactionId"));
        assertEquals("gems", custom.field("productParams", "sku"));

        // A Google purchase is given as the product JSON, the purchase JSON and a signature. It is
        // sent as BankCheckReceipt, with the product id under sq in the request's get map and the
        // order id as transactionId.
        MRGSMetrics.addPurchase(MRGSPurchaseEvent.google(
                "{\"productId\":\"gems\",\"type\":\"inapp\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}",
                "{\"orderId\":\"GPA.1\",\"productId\":\"gems\"}", "signature"));
        final Backend.Request receipt = TestSdk.request("BankCheckReceipt");
        assertEquals("gems", receipt.get.get("sq"));
        assertEquals("GPA.1", receipt.field("transactionId"));
    }

    @Test
    public void socialCallsAndCookiesReachTheBackend() {
        MRGService.mmCookieSend(new String[]{"a=1", "b=2"});
        // Cookie strings are keyed by position, so field 1 is the second string, b=2.
        assertEquals("b=2", TestSdk.request("mmCookieSend").field("cookie", "1"));
        MRGSSocial.onLogin("vk");
        assertEquals("vk", TestSdk.request("socialLogin").field("social"));
        MRGSSocial.setUserInfo(new MRGSSocialUserInfo("vk", "100").setName("Ann"));
        final Backend.Request user = TestSdk.request("socialUser");
        assertEquals("100", user.field("socialUserId"));
        assertEquals("Ann", user.field("socialName"));
        // Only the count 2 is checked. The empty Bundle carries no friend data.
        MRGSSocial.setFriends("vk", 2, new Bundle());
        assertEquals("2", TestSdk.request("socialFriends").field("count"));
    }

    @Test
    public void trackedEventsAreEnriched() {
        MRGSTracker.trackEvent("level_up", Map.of("level", 3));
        // Tracked events are sent as a JSON list. Its first entry holds the event name and the
        // event's own parameters at top level, next to the SDK version string and a device id.
        final Map<?, ?> event = (Map<?, ?>) ((List<?>) Backend.parseJson(TestSdk.request("event_custom_add").body)).get(0);
        assertEquals("level_up", event.get("eventName"));
        assertEquals(3, event.get("level"));
        assertEquals("6.8.1:11381", event.get("mrgsSDKVersion"));
        assertNotNull(event.get("deviceId"));
    }
}
