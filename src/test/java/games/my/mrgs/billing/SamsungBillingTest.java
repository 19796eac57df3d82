/*
 * Exercises Samsung billing without Samsung params. setUp starts the SDK on the Samsung platform,
 * turns off automatic restore and registers three products with IapHelper; the boolean is true for
 * gems and coins, which the loads type cons, and false for castle, typed noncons. The tests cover
 * the billing name and availability, product loading with prices, an unpaid and then a paid
 * purchase checked through the backend's BankCheckReceipt, and a restore. payNextPurchase makes
 * the store pay the next purchase, and owned() asks the store what the user still holds.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.BillingTestKit.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.TestSdk;

/**
 * Billing on the Samsung platform, without Samsung params: the Samsung IAP stand-in in production
 * mode, validated by the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungBillingTest {
    private Activity activity;
    private MRGSBilling billing;
    private final RecordingDelegate delegate = new RecordingDelegate();

    @Before
    public void setUp() throws Exception {
        activity = BillingTestKit.startActivity(MRGSPlatform.SAMSUNG);
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        // Restores then happen only when a test calls restoreTransaction, which keeps
        // restoresCompleted and the success list predictable.
        billing.autoRestoreTransactions(false);
        IapHelper.addProduct("gems", true, 0.99, "USD");
        IapHelper.addProduct("coins", true, 1.99, "USD");
        IapHelper.addProduct("castle", false, 4.99, "USD");
    }

    @Test
    public void picksSamsungAndIsAvailable() {
        assertEquals("samsung", billing.getBillingName());
        final List<Boolean> answers = new ArrayList<>();
        // The answer is asserted with no await, so the callback form has to answer before
        // isBillingAvailable returns.
        billing.isBillingAvailable(activity, answers::add);
        assertEquals(List.of(true), answers);
        assertTrue(billing.isBillingAvailable(activity));
    }

    @Test
    public void loadsTheProductsWithTheirPricesAndReportsUnknownOnesInvalid() {
        // ruby was never registered with the store, so it is expected among the invalid items.
        BillingTestKit.loadProducts(billing, delegate, "gems", "cons", "castle", "noncons", "ruby", "cons");
        final Map<String, String> prices = new HashMap<>();
        for (MRGSBillingProduct product : delegate.products.get(0).getValidItems()) {
            prices.put(product.getSku() + ":" + product.getType(), product.getPrice());
        }
        // The store formats prices as currency then amount: 0.99 in USD becomes USD 0.99.
        assertEquals(Map.of("gems:cons", "USD 0.99", "castle:noncons", "USD 4.99"), prices);
        assertEquals(List.of("ruby"), delegate.products.get(0).getInvalidItems());
    }

    @Test
    public void anUnpaidPurchaseIsCancelledAndAPaidOneValidatedConsumedAndReported() {
        BillingTestKit.loadProducts(billing, delegate, "gems", "cons");
        // No payNextPurchase yet, so the store leaves the purchase unpaid and the SDK reports it
        // as a cancel carrying a Samsung error.
        billing.buyItem("gems");
        await("the cancel", () -> !delegate.cancelled.isEmpty());
        assertEquals("gems", delegate.cancelled.get(0).getProductId());
        assertTrue(delegate.cancelled.get(0).getError().toString().contains("domain=com.samsung"));

        IapHelper.payNextPurchase();
        billing.buyItem("gems", "chest 7");
        await("the purchase", () -> !delegate.successful.isEmpty());
        final MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.successful.get(0);
        assertEquals("gems", result.getProductId());
        assertEquals("chest 7", result.getDeveloperPayload());
        final List<Backend.Request> checks = TestSdk.backend().requests("BankCheckReceipt");
        // The last receipt check is this purchase's, since the backend keeps requests in arrival
        // order.
        final Backend.Request check = checks.get(checks.size() - 1);
        assertEquals("samsung", check.field("billing"));
        assertEquals("gems", check.field("transactionIdentifier"));
        assertEquals(result.getTransaction().getTransactionId(), check.field("transactionId"));
        assertEquals("42", check.field("userId"));
        // gems is consumable, so after validation it has to be gone from the owned list.
        assertFalse("consumed", owned().contains("gems"));
        assertEquals(List.of(), delegate.failed);
    }

    @Test
    public void aRestoreValidatesWhatTheServerRefusedAndDoesNotSendAValidatedPurchaseAgain() {
        BillingTestKit.loadProducts(billing, delegate, "coins", "cons", "castle", "noncons");
        IapHelper.payNextPurchase();
        billing.buyItem("castle");
        await("the castle", () -> delegate.successful.size() == 1);

        final Backend backend = TestSdk.backend();
        // With a service key the store does not know, the backend refuses the coins receipt and
        // the purchase is reported failed. The finally restores the real key so that the restore
        // below can validate.
        backend.state.put("samsungServiceKey", "a key the store doesn't know");
        try {
            IapHelper.payNextPurchase();
            billing.buyItem("coins");
            await("the refused coins", () -> !delegate.failed.isEmpty());
        } finally {
            backend.state.put("samsungServiceKey", IapHelper.SERVICE_KEY);
        }
        // Refusals from the server reach the delegate with the [SrvAns] prefix in front of the
        // server's text.
        assertEquals("[SrvAns]Receipt doesn't check out", delegate.failed.get(0).getError().getErrorText());
        // The receipt checks sent before the restore are counted, so the ones the restore sends
        // can be picked out below.
        final int checksBefore = backend.requests("BankCheckReceipt").size();

        billing.restoreTransaction();
        await("the restore", () -> delegate.restoresCompleted == 1);
        final List<String> restored = new ArrayList<>();
        // Entry 0 is the castle purchase; every success after it comes from the restore.
        delegate.successful.subList(1, delegate.successful.size()).forEach(result -> restored.add(result.getProductId()));
        assertTrue(restored.toString(), restored.contains("coins") && restored.contains("castle"));
        final List<Object> checked = new ArrayList<>();
        final List<Backend.Request> checks = backend.requests("BankCheckReceipt");
        checks.subList(checksBefore, checks.size()).forEach(check -> checked.add(check.field("transactionIdentifier")));
        // castle was validated before and must not be checked again, while the refused coins must
        // be sent again.
        assertTrue(checked.toString(), checked.contains("coins") && !checked.contains("castle"));
        // Once the restore validates coins, the consumable is consumed in the store.
        assertFalse("consumed", owned().contains("coins"));
    }

    /** The items the store says the user owns. */
    private List<String> owned() {
        final List<String> items = new ArrayList<>();
        // A one-element array lets the lambda set the flag, because captured locals must be
        // effectively final.
        final boolean[] answered = new boolean[1];
        // getOwnedList answers asynchronously, so the result is awaited with the main looper
        // running.
        IapHelper.getInstance(activity).getOwnedList(HelperDefine.PRODUCT_TYPE_ALL, (error, products) -> {
            products.forEach(product -> items.add(product.getItemId()));
            answered[0] = true;
        });
        await("the owned items", () -> answered[0]);
        return items;
    }
}
