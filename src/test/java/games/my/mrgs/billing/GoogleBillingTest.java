/*
 * Runs MRGSBilling on the default Android platform against the Play BillingClient that the tests
 * drive, with receipts checked by the backend. setUp starts the SDK with TestSdk's setup, which
 * the first test expects to pick Google Play. It registers the recording delegate, turns
 * auto-restore off and puts five products on sale. A test arms the next purchase with
 * payNextPurchase or deferNextPurchase, or leaves it unarmed to get a cancel. Swapping the
 * backend's Play signing key makes receipt checks fail. Afterwards a separate BillingClient
 * queries the store directly to see what stays owned.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.BillingTestKit.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import backend.Backend;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;

/**
 * Billing on the Android platform: the Play store stand-in, validated by the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
    private Activity activity;
    private MRGSBilling billing;
    private final RecordingDelegate delegate = new RecordingDelegate();

    @Before
    public void setUp() throws Exception {
        activity = BillingTestKit.startActivity();
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        // Off so product loads don't restore, until the pending-purchase test switches it on.
        billing.autoRestoreTransactions(false);
        // Products are added with store types "inapp" and "subs" and prices in micros: 990_000
        // reads "$0.99" once loaded with the SDK type "cons".
        BillingTestKit.addPlayProduct("cons", "inapp", 990_000, "");
        BillingTestKit.addPlayProduct("subs", "subs", 4_990_000, "");
        BillingTestKit.addPlayProduct("gems", "inapp", 1_990_000, "");
        BillingTestKit.addPlayProduct("later", "inapp", 2_990_000, "");
        BillingTestKit.addPlayProduct("gold", "subs", 9_990_000, "");
    }

    @Test
    public void picksGooglePlayForAndroidAndIsAvailableOnceConnected() {
        assertEquals("google", billing.getBillingName());
        final List<Boolean> answers = new ArrayList<>();
        billing.isBillingAvailable(activity, answers::add);
        await("the availability answer", () -> !answers.isEmpty());
        assertEquals(List.of(true), answers);
        assertTrue(billing.isBillingAvailable(activity));
    }

    @Test
    public void loadsTheRequestedProductsWithTheirPrices() {
        BillingTestKit.loadProducts(billing, delegate, "cons", "cons", "subs", "subs");
        final Map<String, String> prices = new HashMap<>();
        for (MRGSBillingProduct product : delegate.products.get(0).getValidItems()) {
            prices.put(product.getSku() + ":" + product.getType(), product.getPrice());
        }
        // Only the requested products come back; gems, later and gold are on sale but were not
        // asked for.
        assertEquals(Map.of("cons:cons", "$0.99", "subs:subs", "$4.99"), prices);

        // An empty request ends in the products error below rather than an empty product list.
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest());
        await("the products error", () -> !delegate.productErrors.isEmpty());
        assertEquals("productsRequest with empty products", delegate.productErrors.get(0).getError().getErrorText());
    }

    @Test
    public void anUnpaidPurchaseIsCancelledAndAPaidOneValidatedConsumedAndReported() throws Exception {
        BillingTestKit.loadProducts(billing, delegate, "cons", "cons");
        // Not armed to pay, so the store cancels this purchase.
        billing.buyItem("cons");
        await("the cancel", () -> !delegate.cancelled.isEmpty());
        assertEquals("cons", delegate.cancelled.get(0).getProductId());

        BillingClient.payNextPurchase();
        billing.buyItem("cons");
        await("the purchase", () -> !delegate.successful.isEmpty());
        final MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.successful.get(0);
        assertEquals("cons", result.getPurchaseItem().getSku());
        final Backend.Request check = TestSdk.request("BankCheckReceipt");
        assertEquals("cons", check.field("transactionIdentifier"));
        assertEquals(result.getTransaction().getTransactionId(), check.field("transactionId"));
        assertEquals("42", check.field("userId"));
        final List<Object> owned = new ArrayList<>();
        // A separate client with a no-op listener only reads purchases. Its callback runs before
        // the call returns, since the assertion follows with no wait, and an empty "inapp" list
        // shows the validated consumable was consumed.
        BillingClient.newBuilder(activity).enablePendingPurchases().setListener((r, p) -> { }).build()
                .queryPurchasesAsync("inapp", (r, purchases) -> owned.addAll(purchases));
        assertEquals("consumed", List.of(), owned);
        assertEquals(List.of(), delegate.failed);
    }

    @Test
    public void aPurchaseFailsForAnUnknownSkuWithoutAUserOrWhenTheServerRejectsItsReceipt() throws Exception {
        BillingTestKit.loadProducts(billing, delegate, "cons", "cons", "gems", "cons");
        // "unknown" was never loaded, so the purchase fails with an "Invalid SKU" error.
        billing.buyItem("unknown");
        await("the unknown sku failure", () -> delegate.failed.size() == 1);
        assertTrue(delegate.failed.get(0).getError().getErrorText().startsWith("Invalid SKU"));

        // With no user signed in the purchase fails with the unknownUser error; the user is set
        // back to 42 for the rest of the test.
        MRGSUsers.getInstance().logoutCurrentUser();
        billing.buyItem("cons");
        await("the no user failure", () -> delegate.failed.size() == 2);
        assertEquals(MRGSBillingError.unknownUser().getErrorText(), delegate.failed.get(1).getError().getErrorText());
        MRGSUsers.getInstance().setUserId("42");

        final Backend backend = TestSdk.backend();
        // A key the receipts were not signed with makes the backend reject them; the finally block
        // restores the right key for later tests.
        backend.state.put("playSigningKey", "a key the store never signed with");
        try {
            BillingClient.payNextPurchase();
            billing.buyItem("gems");
            await("the rejected receipt", () -> delegate.failed.size() == 3);
        } finally {
            backend.state.put("playSigningKey", BillingClient.SIGNING_KEY);
        }
        assertEquals("[SrvAns]Receipt signature doesn't check out", delegate.failed.get(2).getError().getErrorText());
        // None of the three failures may have produced a success.
        assertEquals(List.of(), delegate.successful);
    }

    @Test
    public void aPendingPurchaseAndOneWhoseReceiptFailedAreEachReportedOnceWhenRestored() throws Exception {
        BillingTestKit.loadProducts(billing, delegate, "later", "cons", "gems", "cons");
        // The rejected gems purchase stays owned and unconsumed, so the later restore can find it.
        TestSdk.backend().state.put("playSigningKey", "a key the store never signed with");
        BillingClient.payNextPurchase();
        billing.buyItem("gems");
        await("the rejected receipt", () -> !delegate.failed.isEmpty());
        TestSdk.backend().state.put("playSigningKey", BillingClient.SIGNING_KEY);
        // A deferred purchase stays pending, reported through delegate.pending rather than as a
        // success or failure.
        BillingClient.deferNextPurchase();
        billing.buyItem("later");
        await("the pending purchase", () -> !delegate.pending.isEmpty());
        assertEquals("later", delegate.pending.get(0).getProductId());
        final int checksBefore = TestSdk.backend().requests("BankCheckReceipt").size();

        // Paying the pending purchase completes it; with auto-restore now on, the next product
        // load runs the restore that finds both purchases.
        BillingClient.payPendingPurchases();
        billing.autoRestoreTransactions(true);
        BillingTestKit.loadProducts(billing, delegate, "later", "cons", "gems", "cons");
        await("the restore", () -> delegate.restoresCompleted == 1);
        final List<String> reported = delegate.successful.stream().map(result -> result.getProductId()).collect(Collectors.toList());
        // Each product must be reported exactly once: gems counted 1 and later counted 1; a second
        // report of either would give 2.
        assertEquals(List.of(1, 1), List.of(Collections.frequency(reported, "gems"), Collections.frequency(reported, "later")));
        final List<Backend.Request> checks = TestSdk.backend().requests("BankCheckReceipt");
        // Only checks sent after checksBefore count, showing that later was sent for validation
        // once paid.
        assertTrue(checks.subList(checksBefore, checks.size()).stream()
                .anyMatch(check -> "later".equals(check.field("transactionIdentifier"))));
    }

    @Test
    public void aSubscriptionBoughtWithAnOldOneReplacesIt() throws Exception {
        BillingTestKit.loadProducts(billing, delegate, "subs", "subs", "gold", "subs");
        BillingClient.payNextPurchase();
        billing.buyItem("subs");
        await("the subscription", () -> delegate.successful.size() == 1);

        final MRGSBillingEntities.MRGSBankPurchaseRequest upgrade = new MRGSBillingEntities.MRGSBankPurchaseRequest("gold");
        // Names the owned subscription to replace; afterwards the store lists only "gold" as
        // owned.
        upgrade.setOldSubscriptionId("subs");
        BillingClient.payNextPurchase();
        billing.buyItem(upgrade);
        await("the upgrade", () -> delegate.successful.size() == 2);
        assertEquals("gold", delegate.successful.get(1).getProductId());
        final List<String> owned = new ArrayList<>();
        BillingClient.newBuilder(activity).enablePendingPurchases().setListener((r, p) -> { }).build()
                .queryPurchasesAsync("subs", (r, purchases) -> purchases.forEach(purchase -> owned.addAll(purchase.getSkus())));
        assertEquals(List.of("gold"), owned);
    }

    @Test
    public void finishesReceiptsAndOpensTheStoresPages() {
        // Sends a BankFinishReceipt with the sku as transactionIdentifier and the order id as
        // transactionId.
        billing.notifyMRGSAboutConsume("cons", "GPA.0000-0000-0000-00001");
        final Backend.Request finish = TestSdk.request("BankFinishReceipt");
        assertEquals("cons", finish.field("transactionIdentifier"));
        assertEquals("GPA.0000-0000-0000-00001", finish.field("transactionId"));

        billing.openSubscriptionManager(activity);
        // getNextStartedActivity takes each started intent off the queue, so the second call below
        // gets the promo code page, not this one again.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The subscriptions page URL carries the app's own package name.
        assertEquals("https://play.google.com/store/account/subscriptions?package=" + RuntimeEnvironment.getApplication().getPackageName(),
                view.getDataString());

        billing.redeemPromoCode("SPRING");
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/redeem?code=SPRING", view.getDataString());
    }
}
