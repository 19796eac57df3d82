/*
 * Checks that the analytics module reaches AppsFlyer. It must start with the configured dev key
 * and a session, and tag the user as "42". It forwards game events given as a map or as JSON, and
 * turns validated Play purchases into purchase, subscribe and start-trial events. It also logs ad
 * revenue with the MRGS user and device ids. setUp runs before each test and signs user 42 in, and
 * the customer id and ad revenue checks depend on that.
 */
package games.my.mrgs.analytics;

import static games.my.mrgs.billing.BillingTestKit.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import games.my.mrgs.billing.BillingTestKit;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.RecordingDelegate;
import games.my.mrgs.internal.MRGSAppsflyerMetricsDispatcher;

/**
 * The analytics module as assets/MRGService.xml sets it up (ExternalSDK "AppsFlyer"), with the
 * AppsFlyer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * The AppsFlyer singleton, whose devKey, sessions and events fields the assertions read.
     */
    private final AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();

    @Before
    public void setUp() {
        // Starting the activity also sets user id 42, which the customer user id and the
        // mrgs_user_id param are compared with.
        BillingTestKit.startActivity();
    }

    @Test
    public void startsAppsFlyerFromTheXmlConfigAndSendsTheGamesEvents() {
        assertEquals("stand-in-dev-key", appsFlyer.devKey);
        // Asks only for at least one session started, without fixing a count.
        assertTrue(appsFlyer.sessions > 0);
        assertEquals("42", MRGSAnalytics.getInstance().getAppsFlyer().getCustomerUserId());

        MRGSAnalytics.getInstance().sendEvent("level_up", Map.of("level", 3));
        // The JSON string form is expected to arrive parsed: {"step":2} becomes the map step to 2
        // matched below.
        MRGSAnalytics.getInstance().getAppsFlyer().sendEvent("tutorial", "{\"step\":2}");
        assertTrue(appsFlyer.events.contains(Map.entry("level_up", Map.of("level", 3))));
        assertTrue(appsFlyer.events.contains(Map.entry("tutorial", Map.of("step", 2))));
    }

    @Test
    public void forwardsValidatedPurchasesSubscriptionsAndTrials() throws Exception {
        // Prices are in micros: 990_000 becomes 0.99 and 4_990_000 becomes 4.99, the af_revenue
        // values asserted below.
        BillingTestKit.addPlayProduct("coins", "inapp", 990_000, "");
        BillingTestKit.addPlayProduct("vip", "subs", 4_990_000, "");
        // The extra JSON gives vip_trial a zero introductory price over one week, and the test
        // expects it reported as af_start_trial rather than af_subscribe.
        BillingTestKit.addPlayProduct("vip_trial", "subs", 4_990_000,
                ",\"introductoryPrice\":\"0\",\"introductoryPriceAmountMicros\":0,\"introductoryPricePeriod\":\"P1W\"");
        final MRGSBilling billing = MRGSBilling.getInstance();
        final RecordingDelegate delegate = new RecordingDelegate();
        billing.setDelegate(delegate);
        // Types here are the SDK's ("cons", "subs"), while addPlayProduct took the store's
        // ("inapp", "subs").
        BillingTestKit.loadProducts(billing, delegate, "coins", "cons", "vip", "subs", "vip_trial", "subs");
        for (String sku : new String[]{"coins", "vip", "vip_trial"}) {
            // Counting successes before each buy lets the wait below end on this purchase only,
            // not an earlier one.
            final int bought = delegate.successful.size();
            // Arms the store to pay the next purchase; left unarmed, a purchase ends cancelled
            // instead.
            BillingClient.payNextPurchase();
            billing.buyItem(sku);
            await(sku, () -> delegate.successful.size() > bought);
        }
        // The trial event is awaited on its own because it may arrive after the success callback
        // that ended the loop.
        await("the trial event", () -> appsFlyer.events.stream().anyMatch(event -> event.getKey().equals("af_start_trial")));

        assertTrue(appsFlyer.events.stream().anyMatch(event -> event.getKey().equals("af_purchase")
                && event.getValue().get("af_content_id").equals("coins") && event.getValue().get("af_revenue").equals(0.99)));
        assertTrue(appsFlyer.events.stream().anyMatch(event -> event.getKey().equals("af_subscribe")
                && event.getValue().get("af_content_id").equals("vip") && event.getValue().get("af_revenue").equals(4.99)));
        assertTrue(appsFlyer.events.stream().anyMatch(event -> event.getKey().equals("af_start_trial")
                && event.getValue().get("af_content_id").equals("vip_trial")));
    }

    @Test
    public void logsAdRevenueWithTheDeviceAndUserIds() {
        // No currency is passed, yet USD is asserted, and the network name "ApplovinMax" is
        // expected to come out as MediationNetwork.applovinmax.
        MRGSAppsflyerMetricsDispatcher.dispatchAdRevenue("applovin", "ApplovinMax", "banner", 0.05, Map.of("ad_unit", "main"));
        await("the ad revenue", () -> !AppsFlyerAdRevenue.revenues.isEmpty());
        final Map<String, Object> revenue = AppsFlyerAdRevenue.revenues.get(0);
        assertEquals(MediationNetwork.applovinmax, revenue.get("mediationNetwork"));
        assertEquals("USD", revenue.get("currency"));
        // params holds the caller's placement plus the user and device ids added by the
        // dispatcher.
        @SuppressWarnings("unchecked") final Map<String, String> params = (Map<String, String>) revenue.get("params");
        assertEquals("42", params.get("mrgs_user_id"));
        assertTrue(params.get("mrgs_device_id").length() > 0);
        assertEquals("banner", params.get("placement"));
    }
}
