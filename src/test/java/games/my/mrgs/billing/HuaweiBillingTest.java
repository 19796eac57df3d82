/*
 * Runs MRGSBilling on the HUAWEI platform against IapClient, with receipts checked by the backend.
 * Purchases go through HuaweiBillingProxyActivity: after buyItem the SDK starts the proxy, and
 * checkout() builds the proxy from that intent. It then takes the cashier intent the proxy starts
 * for a result and feeds back the answer IapClient.checkout gives, so each purchase that reaches
 * the cashier needs a checkout() call after it. Receipt checks are read from the backend's
 * BankCheckReceipt requests, and ownedConsumables() asks the store which consumables are still
 * owned.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.BillingTestKit.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;

/**
 * Billing on the Huawei platform: the Huawei IAP stand-in, its cashier reached through the proxy
 * activity, validated by the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HuaweiBillingTest {
    private Activity activity;
    private MRGSBilling billing;
    private final RecordingDelegate delegate = new RecordingDelegate();

    @Before
    public void setUp() {
        activity = BillingTestKit.startActivity(MRGSPlatform.HUAWEI);
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        billing.autoRestoreTransactions(false);
        // Price type 0 puts gems and coins on sale as consumables and 1 puts castle and shield as
        // non-consumables, the "cons" and "noncons" types they load with.
        IapClient.addProduct(0, "gems", 990_000, "USD");
        IapClient.addProduct(0, "coins", 1_990_000, "USD");
        IapClient.addProduct(1, "castle", 4_990_000, "USD");
        IapClient.addProduct(1, "shield", 2_990_000, "EUR");
    }

    @Test
    public void picksHuaweiAndIsAvailableOnceTheStoreIsReady() {
        assertEquals("huawei", billing.getBillingName());
        final List<Boolean> answers = new ArrayList<>();
        billing.isBillingAvailable(activity, answers::add);
        await("the availability answer", () -> !answers.isEmpty());
        assertEquals(List.of(true), answers);
        assertTrue(billing.isBillingAvailable(activity));
    }

    @Test
    public void loadsTheProductsWithTheirPricesAndReportsUnknownOnesInvalid() {
        BillingTestKit.loadProducts(billing, delegate, "gems", "cons", "castle", "noncons", "ruby", "cons");
        final Map<String, String> prices = new HashMap<>();
        for (MRGSBillingProduct product : delegate.products.get(0).getValidItems()) {
            prices.put(product.getSku() + ":" + product.getType(), product.getPrice());
        }
        // The price reads currency first: 990_000 micros in USD becomes "USD 0.99".
        assertEquals(Map.of("gems:cons", "USD 0.99", "castle:noncons", "USD 4.99"), prices);
        assertEquals(List.of("ruby"), delegate.products.get(0).getInvalidItems());
    }

    @Test
    public void anUnpaidPurchaseIsCancelledAndAPaidOneValidatedConsumedAndReported() {
        BillingTestKit.loadProducts(billing, delegate, "gems", "cons");
        billing.buyItem("gems");
        // Without checkout the proxy never opens and the wait below would time out; the store is
        // not armed to pay here, so the answer is a cancel.
        checkout();
        await("the cancel", () -> !delegate.cancelled.isEmpty());
        assertEquals("gems", delegate.cancelled.get(0).getProductId());

        IapClient.payNextPurchase();
        billing.buyItem("gems", "chest 7");
        checkout();
        await("the purchase", () -> !delegate.successful.isEmpty());
        final MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.successful.get(0);
        assertEquals("gems", result.getProductId());
        assertEquals("chest 7", result.getDeveloperPayload());
        final Backend.Request check = lastCheck();
        assertEquals("huawei", check.field("billing"));
        assertEquals("gems", check.field("transactionIdentifier"));
        assertEquals(result.getTransaction().getTransactionId(), check.field("transactionId"));
        assertEquals("42", check.field("userId"));
        assertFalse("consumed", ownedConsumables().contains("gems"));
        assertEquals(List.of(), delegate.failed);
    }

    @Test
    public void aRestoreValidatesWhatTheServerRefusedAndDoesNotSendAValidatedPurchaseAgain() {
        BillingTestKit.loadProducts(billing, delegate, "coins", "cons", "castle", "noncons");
        IapClient.payNextPurchase();
        billing.buyItem("castle");
        checkout();
        await("the castle", () -> delegate.successful.size() == 1);

        final Backend backend = TestSdk.backend();
        backend.state.put("huaweiSigningKey", "a key the store never signed with");
        try {
            IapClient.payNextPurchase();
            billing.buyItem("coins");
            checkout();
            await("the refused coins", () -> !delegate.failed.isEmpty());
        } finally {
            backend.state.put("huaweiSigningKey", IapClient.SIGNING_KEY);
        }
        assertEquals("[SrvAns]Receipt signature doesn't check out", delegate.failed.get(0).getError().getErrorText());
        assertTrue("still owned", ownedConsumables().contains("coins"));
        // Counting checks before the restore lets the test pick out the ones the restore sends.
        final int checksBefore = backend.requests("BankCheckReceipt").size();

        billing.restoreTransaction();
        await("the restore", () -> delegate.restoresCompleted == 1);
        final List<String> restored = new ArrayList<>();
        // Skips index 0, the castle bought before the restore, so only restore reports are
        // gathered.
        delegate.successful.subList(1, delegate.successful.size()).forEach(result -> restored.add(result.getProductId()));
        assertTrue(restored.toString(), restored.contains("coins") && restored.contains("castle"));
        final List<Object> checked = new ArrayList<>();
        final List<Backend.Request> checks = backend.requests("BankCheckReceipt");
        checks.subList(checksBefore, checks.size()).forEach(check -> checked.add(check.field("transactionIdentifier")));
        // The restore reports both products but sends only coins for checking: the castle was
        // validated already and is not sent again.
        assertTrue(checked.toString(), checked.contains("coins") && !checked.contains("castle"));
        assertFalse("consumed", ownedConsumables().contains("coins"));
    }

    @Test
    public void aProductAlreadyOwnedFailsWithTheStoresError() {
        BillingTestKit.loadProducts(billing, delegate, "shield", "noncons");
        IapClient.payNextPurchase();
        billing.buyItem("shield");
        checkout();
        await("the shield", () -> delegate.successful.size() == 1);

        // No checkout call: buying an owned non-consumable again fails in the store with code
        // 60051, and the failure arrives without the cashier.
        billing.buyItem("shield");
        await("the failure", () -> !delegate.failed.isEmpty());
        final String error = delegate.failed.get(0).getError().toString();
        assertTrue(error, error.contains("domain=com.huawei, code=60051"));
    }

    @Test
    public void theSubscriptionManagerIsTheStoresSubscriptionScreen() {
        billing.openSubscriptionManager(activity);
        final Intent screen = BillingTestKit.awaitStarted(activity, intent -> IapClient.STORE_SCREEN_ACTION.equals(intent.getAction()));
        assertEquals(2, screen.getIntExtra("type", 0));
    }

    /**
     * Opens the proxy activity that the purchase started and plays the store's cashier screen that
     * it opens: the cashier's answer comes back to the proxy.
     */
    private void checkout() {
        // Matching on the proxy's class name passes over the other activities the purchase starts,
        // such as the permission screen.
        final Intent intent = BillingTestKit.awaitStarted(activity, started -> started.getComponent() != null
                && HuaweiBillingProxyActivity.class.getName().equals(started.getComponent().getClassName()));
        final HuaweiBillingProxyActivity proxy = Robolectric.buildActivity(HuaweiBillingProxyActivity.class, intent).setup().get();
        // On creation the proxy starts the cashier for a result, and the shadow hands back that
        // intent.
        final ShadowActivity.IntentForResult cashier = shadowOf(proxy).getNextStartedActivityForResult();
        // Feeds RESULT_OK with the data IapClient.checkout builds for that cashier intent; it pays
        // or cancels according to how the store was armed.
        shadowOf(proxy).receiveResult(cashier.intent, Activity.RESULT_OK, IapClient.checkout(cashier.intent));
    }

    /**
     * The newest BankCheckReceipt request, the check for the latest purchase.
     */
    private static Backend.Request lastCheck() {
        final List<Backend.Request> checks = TestSdk.backend().requests("BankCheckReceipt");
        return checks.get(checks.size() - 1);
    }

    private List<String> ownedConsumables() {
        final OwnedPurchasesReq req = new OwnedPurchasesReq();
        // Price type 0 asks only for consumables, so castle and shield are never listed.
        req.setPriceType(0);
        final List<String> skus = new ArrayList<>();
        for (String data : Iap.getIapClient(activity).obtainOwnedPurchases(req).getResult().getInAppPurchaseDataList()) {
            // The regex keeps the productId value of each purchase JSON string; a string without
            // that field would pass through unchanged.
            skus.add(data.replaceAll(".*\"productId\":\"([^\"]*)\".*", "$1"));
        }
        return skus;
    }
}
