/*
 * Checks that, with the SDK set to the Amazon platform, a product list reaches the engine on the
 * GL thread, while a failed purchase reaches it on the main thread and also goes out as metric
 * 204.
 */
package ru.pelraro.games.BattleCore;

import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;

/**
 * The game built for the Amazon store, whose failures are the store's ("[Billing]") errors.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest {

    @Test
    public void aStoreFailureTellsTheEngineAndCountsAStoreError() {
        TestSdk.backend();
        // The SDK is set up for Amazon before the launch; Game.launch calls TestSdk.start only if
        // the SDK already reports itself initialized.
        MRGService.service(RuntimeEnvironment.getApplication(),
                MRGServiceParams.init(Configuration.MRGS_APP_ID, Configuration.MRGS_SECRET, MRGSPlatform.AMAZON));
        Game.launch();
        PurchasingService.addProduct(new Product("gems_small", ProductType.CONSUMABLE, "$0.99", "Gems", "A pile of gems"));
        StatisticsManager.authorize(42);
        StatisticsManager.getProductsInfo("gems_small");
        assertTrue(Game.await(() -> Game.printed().contains("[native] updateProducts(\"gems_small;$0.99\") on GLThread")));

        StatisticsManager.buy("gems_small");
        assertTrue(Game.await(() -> Game.printed().contains("[native] onPurchaseFail(\"gems_small\") on SDK 35 Main Thread")));
        // Game errors go out under metric id 204, as PlayerTest shows; here the object id must be
        // BILLING_ERROR_GOOGLE.
        assertTrue(Game.metricSent(204, StatisticsManager.BILLING_ERROR_GOOGLE));
    }
}
