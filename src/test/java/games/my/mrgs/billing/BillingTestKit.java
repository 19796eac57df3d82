package games.my.mrgs.billing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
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

    /**
     * Starts the SDK for the platform, with the module params given, unless it runs already; then
     * as startActivity().
     */
    public static Activity startActivity(MRGSPlatform platform, MRGSModuleParams... modules) {
        if (!MRGService.getInstance().isInitialized()) {
            TestSdk.backend();
            MRGService.service(RuntimeEnvironment.getApplication(),
                    MRGServiceParams.init(TestSdk.APP_ID, TestSdk.APP_SECRET, platform), Arrays.asList(modules));
        }
        return startActivity();
    }

    /**
     * Waits for the activity that the given one starts and that matches, passing over the others
     * it starts (such as the notification permission's screen).
     */
    public static Intent awaitStarted(Activity from, Predicate<Intent> matching) {
        final Intent[] started = new Intent[1];
        await("the started activity", () -> {
            final Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && matching.test(next)) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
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
