package games.my.mrgs.billing;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

/**
 * Test helper for the billing and analytics tests, whose classes hold several tests in one SDK
 * run: each test has an application of its own, which the SDK's lifecycle watcher has to see.
 */
public final class BillingTestKit {
    private static Application watched;

    private BillingTestKit() {
    }

    /**
     * Lets the SDK (already started) watch this test's application, starts an activity on it and
     * signs user "42" in.
     */
    public static Activity startActivity() {
        final Application app = RuntimeEnvironment.getApplication();
        if (watched != null && watched != app) {
            ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle(app);
        }
        watched = app;
        TestSdk.start();
        MRGSUsers.getInstance().setUserId("42");
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Puts a product on sale in the Play store stand-in. */
    public static void addPlayProduct(String sku, String type, long priceMicros, String extraJson) throws Exception {
        BillingClient.addProduct("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"title\":\"" + sku
                + "\",\"price\":\"$" + priceMicros / 1e6 + "\",\"price_amount_micros\":" + priceMicros
                + ",\"price_currency_code\":\"USD\"" + extraJson + "}");
    }

    /** Loads the products (sku, type, sku, type...) and waits for the answer. */
    public static void loadProducts(MRGSBilling billing, RecordingDelegate delegate, String... skusAndTypes) {
        final MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        for (int i = 0; i < skusAndTypes.length; i += 2) {
            request.add(skusAndTypes[i], skusAndTypes[i + 1]);
        }
        final int answers = delegate.products.size() + delegate.productErrors.size();
        billing.requestProductsInfo(request);
        await("products", () -> delegate.products.size() + delegate.productErrors.size() > answers);
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    public static void await(String what, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            TestSdk.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
