/*
 * Runs MRGSBilling on the Amazon platform against Amazon's PurchasingService, with receipts
 * checked by the backend. setUp starts the SDK for AMAZON unless it runs already, registers a
 * RecordingDelegate that collects each callback, turns auto-restore off and puts three products on
 * sale. Each test then loads products, buys or restores, waits on the delegate's lists, and checks
 * the callbacks together with the BankCheckReceipt requests the backend recorded.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.BillingTestKit.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;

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
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;

/**
 * Billing on the Amazon platform: the Amazon IAP stand-in, validated by the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
    private Activity activity;
    private MRGSBilling billing;
    private final RecordingDelegate delegate = new RecordingDelegate();

    @Before
    public void setUp() {
        activity = BillingTestKit.startActivity(MRGSPlatform.AMAZON);
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        // Off, so that only an explicit restoreTransaction call restores and the delegate's counts
        // stay as the tests expect.
        billing.autoRestoreTransactions(false);
        PurchasingService.addProduct(new Product("gems", ProductType.CONSUMABLE, "$0.99", "Gems", "A pile of gems"));
        PurchasingService.addProduct(new Product("coins", ProductType.CONSUMABLE, "$1.99", "Coins", "A bag of coins"));
        // ENTITLED comes back as the SDK type "noncons" and CONSUMABLE as "cons", as the price map
        // below expects.
        PurchasingService.addProduct(new Product("castle", ProductType.ENTITLED, "$4.99", "Castle", "A castle to keep"));
    }

    @Test
    public void picksAmazonAndIsAvailable() {
        assertEquals("amazon", billing.getBillingName());
        final List<Boolean> answers = new ArrayList<>();
        // The availability answer is checked with no wait, so it is expected to arrive before the
        // call returns.
        billing.isBillingAvailable(activity, answers::add);
        assertEquals(List.of(true), answers);
        assertTrue(billing.isBillingAvailable(activity));
    }

    @Test
    public void loadsTheProductsWithTheirPricesAndReportsUnknownOnesInvalid() {
        // "ruby" is not on sale, so it comes back among the invalid items while the two others
        // come back valid with the store's price strings.
        BillingTestKit.loadProducts(billing, delegate, "gems", "cons", "castle", "noncons", "ruby", "cons");
        final Map<String, String> prices = new HashMap<>();
        for (MRGSBillingProduct product : delegate.products.get(0).getValidItems()) {
            prices.put(product.getSku() + ":" + product.getType(), product.getPrice());
        }
        assertEquals(Map.of("gems:cons", "$0.99", "castle:noncons", "$4.99"), prices);
        assertEquals(List.of("ruby"), delegate.products.get(0).getInvalidItems());
    }

    @Test
    public void anUnpaidPurchaseFailsAndAPaidOneIsValidatedFulfilledAndReported() {
        BillingTestKit.loadProducts(billing, delegate, "gems", "cons");
        // The store is not armed to pay, so this purchase ends in a failure rather than a cancel.
        billing.buyItem("gems");
        await("the failure", () -> !delegate.failed.isEmpty());
        assertEquals("[Billing] Failed", delegate.failed.get(0).getError().getErrorText());

        PurchasingService.payNextPurchase();
        // The second argument is the developer payload, expected back unchanged in the result.
        billing.buyItem("gems", "chest 7");
        await("the purchase", () -> !delegate.successful.isEmpty());
        final MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.successful.get(0);
        assertEquals("gems", result.getProductId());
        assertEquals("chest 7", result.getDeveloperPayload());
        final List<Backend.Request> checks = TestSdk.backend().requests("BankCheckReceipt");
        // The last BankCheckReceipt request is the newest one, the check for this purchase.
        final Backend.Request check = checks.get(checks.size() - 1);
        assertEquals("amazon", check.field("billing"));
        assertEquals("gems", check.field("transactionIdentifier"));
        assertEquals(result.getTransaction().getTransactionId(), check.field("transactionId"));
        // transactionUser carries the store account of the buyer, sent along with the MRGS user id
        // 42.
        assertEquals("amzn1.account.stand-in", check.field("transactionUser"));
        assertEquals("42", check.field("userId"));
        // Still one failure: the paid purchase added none.
        assertEquals(1, delegate.failed.size());
    }

    @Test
    public void aRestoreValidatesAPurchaseTheServerNeverAnsweredAndNotOneItValidated() {
        BillingTestKit.loadProducts(billing, delegate, "coins", "cons", "castle", "noncons");
        PurchasingService.payNextPurchase();
        billing.buyItem("castle");
        await("the castle", () -> delegate.successful.size() == 1);
        // An earlier run: user 42 paid for coins, and the app stopped before the server answered.
        final Receipt earlier = PurchasingService.addReceipt("coins");
        // The preference file maps a receipt id to the MRGS user who bought it; an entry there
        // marks a receipt not yet answered by the server, and commit() writes it before the
        // restore reads it.
        MRGService.getAppContext().getSharedPreferences("amazon.receipt.preferences", Context.MODE_PRIVATE)
                .edit().putString(earlier.getReceiptId(), "42").commit();
        // Counting checks first lets the test show the restore sends exactly one more, for coins
        // and not for the castle validated already.
        final int checksBefore = TestSdk.backend().requests("BankCheckReceipt").size();

        billing.restoreTransaction();
        await("the restore", () -> delegate.restoresCompleted == 1);
        // Two successes: the castle from before plus the restored coins, with the castle not
        // reported a second time.
        assertEquals(2, delegate.successful.size());
        assertEquals("coins", delegate.successful.get(1).getProductId());
        assertEquals(earlier.getReceiptId(), delegate.successful.get(1).getTransaction().getTransactionId());
        final List<Backend.Request> checks = TestSdk.backend().requests("BankCheckReceipt");
        assertEquals(checksBefore + 1, checks.size());
        assertEquals(earlier.getReceiptId(), checks.get(checksBefore).field("transactionId"));
    }

    @Test
    public void theSubscriptionManagerIsAmazonsPage() {
        billing.openSubscriptionManager(activity);
        final Intent page = BillingTestKit.awaitStarted(activity, intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals("https://www.amazon.com/yourmembershipsandsubscriptions", page.getDataString());
    }
}
