/*
 * Runs MRGSBilling on the FACEBOOK_CLOUD platform against InAppPurchaseLibrary, with receipts
 * checked by the backend. setUp marks the host as a cloud host and sets a player access token
 * before starting the SDK. It then registers the recording delegate, switches auto-restore off and
 * puts two products on sale, each with its amount and currency given apart. Tests load, buy,
 * cancel or restore and read the delegate's callbacks. They also use owned(), the player's
 * unconsumed purchases, to see whether a purchase was consumed.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.BillingTestKit.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.TestSdk;

/**
 * Billing on the Facebook cloud platform: the cloud gaming purchases stand-in, reached in the
 * cloud only, validated by the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookCloudBillingTest {
    private Activity activity;
    private MRGSBilling billing;
    private final RecordingDelegate delegate = new RecordingDelegate();

    @Before
    public void setUp() throws Exception {
        // Marks the host as cloud before the SDK starts, together with the player token set next.
        CloudGameLoginHandler.setCloudHost(true);
        // 3_600_000 ms is one hour, so the token stays valid for the whole test.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-player-token", new Date(System.currentTimeMillis() + 3_600_000)));
        activity = BillingTestKit.startActivity(MRGSPlatform.FACEBOOK_CLOUD);
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        billing.autoRestoreTransactions(false);
        // The loaded price joins amount and currency with a space, so this becomes "0.99 USD".
        InAppPurchaseLibrary.addProduct("gems", "0.99", "USD");
        InAppPurchaseLibrary.addProduct("coins", "1.99", "USD");
    }

    @Test
    public void picksFacebookCloudAndIsAvailableOnceTheDaemonIsReady() {
        assertEquals("facebook-cloud", billing.getBillingName());
        final List<Boolean> answers = new ArrayList<>();
        // The availability answer comes back later, hence the wait before checking it.
        billing.isBillingAvailable(activity, answers::add);
        await("the availability answer", () -> !answers.isEmpty());
        assertEquals(List.of(true), answers);
        assertTrue(billing.isBillingAvailable(activity));
    }

    @Test
    public void loadsTheProductsWithTheirPricesAndReportsUnknownOnesInvalid() {
        BillingTestKit.loadProducts(billing, delegate, "gems", "cons", "coins", "cons", "ruby", "cons");
        final Map<String, String> prices = new HashMap<>();
        for (MRGSBillingProduct product : delegate.products.get(0).getValidItems()) {
            prices.put(product.getSku() + ":" + product.getType(), product.getPrice());
        }
        assertEquals(Map.of("gems:cons", "0.99 USD", "coins:cons", "1.99 USD"), prices);
        assertEquals(List.of("ruby"), delegate.products.get(0).getInvalidItems());
    }

    @Test
    public void aProductLoadedBeforeAnotherRequestCanStillBeBought() throws Exception {
        // The second request loads only coins; the purchase below checks that gems, loaded by the
        // first, can still be bought.
        BillingTestKit.loadProducts(billing, delegate, "gems", "cons", "coins", "cons");
        BillingTestKit.loadProducts(billing, delegate, "coins", "cons");
        InAppPurchaseLibrary.payNextPurchase();
        billing.buyItem("gems");
        await("the purchase", () -> !delegate.successful.isEmpty());
        assertEquals("gems", delegate.successful.get(0).getProductId());
    }

    @Test
    public void anUnpaidPurchaseIsCancelledAndAPaidOneValidatedConsumedAndReported() throws Exception {
        BillingTestKit.loadProducts(billing, delegate, "gems", "cons");
        // Not armed to pay, so the library cancels, and the payload "chest 7" still comes back
        // with the cancel.
        billing.buyItem("gems", "chest 7");
        await("the cancel", () -> !delegate.cancelled.isEmpty());
        assertEquals("gems", delegate.cancelled.get(0).getProductId());
        assertEquals("chest 7", delegate.cancelled.get(0).getDeveloperPayload());

        InAppPurchaseLibrary.payNextPurchase();
        billing.buyItem("gems", "chest 8");
        await("the purchase", () -> !delegate.successful.isEmpty());
        final MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.successful.get(0);
        assertEquals("gems", result.getProductId());
        assertEquals("chest 8", result.getDeveloperPayload());
        final List<Backend.Request> checks = TestSdk.backend().requests("BankCheckReceipt");
        final Backend.Request check = checks.get(checks.size() - 1);
        assertEquals("facebook-cloud", check.field("billing"));
        assertEquals("gems", check.field("transactionIdentifier"));
        assertEquals(result.getTransaction().getTransactionId(), check.field("transactionId"));
        assertEquals("42", check.field("userId"));
        // The validated consumable must have left the player's owned purchases.
        assertFalse("consumed", owned().contains("gems"));
        // Neither the cancel nor the paid purchase may show up as a failure.
        assertEquals(List.of(), delegate.failed);
    }

    @Test
    public void aRestoreValidatesWhatTheServerRefused() throws Exception {
        BillingTestKit.loadProducts(billing, delegate, "coins", "cons");
        final Backend backend = TestSdk.backend();
        // A secret the receipts were not signed with makes the backend refuse them; the finally
        // block puts the right one back so the restore can validate.
        backend.state.put("facebookAppSecret", "a secret the store never signed with");
        try {
            InAppPurchaseLibrary.payNextPurchase();
            billing.buyItem("coins");
            await("the refused coins", () -> !delegate.failed.isEmpty());
        } finally {
            backend.state.put("facebookAppSecret", InAppPurchaseLibrary.APP_SECRET);
        }
        assertEquals("[SrvAns]Receipt signature doesn't check out", delegate.failed.get(0).getError().getErrorText());
        // A refused purchase stays unconsumed, which leaves it for the restore to find.
        assertTrue("still owned", owned().contains("coins"));

        billing.restoreTransaction();
        await("the restore", () -> delegate.restoresCompleted == 1);
        // This time the backend accepts the coins, so the restore reports them and the library
        // consumes them.
        assertEquals("coins", delegate.successful.get(0).getProductId());
        assertFalse("consumed", owned().contains("coins"));
    }

    /** The products of the player's purchases not consumed yet. */
    private List<String> owned() throws Exception {
        // A one-element array lets the callback hand the response out, since a lambda can only
        // capture effectively final locals.
        final JSONArray[] purchases = new JSONArray[1];
        InAppPurchaseLibrary.getPurchases(activity, response -> purchases[0] = response.getJSONArray());
        await("the purchases", () -> purchases[0] != null);
        final List<String> products = new ArrayList<>();
        for (int i = 0; i < purchases[0].length(); i++) {
            // Each purchase's productID field names its product, and repeats stay in the list.
            products.add(purchases[0].getJSONObject(i).getString("productID"));
        }
        return products;
    }
}
