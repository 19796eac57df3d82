/*
 * Starts the SDK directly with params that carry a UTM source, instead of going through
 * TestSdk.start. It checks that the Tracking request carries the source and that the
 * MRGSIsSourceSent user default turns true within 5 seconds.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallSourceTest {

    @Test
    public void theInstallSourceIsSentUntilTheBackendConfirmsIt() throws InterruptedException {
        TestSdk.backend();
        final MRGServiceParams params = MRGServiceParams.init(TestSdk.APP_ID, TestSdk.APP_SECRET, MRGSPlatform.ANDROID);
        params.setUtmSource("partner-store");
        MRGService.service(RuntimeEnvironment.getApplication(), params);
        assertEquals("partner-store", TestSdk.request("Tracking").field("tracking", "utm_source"));
        final long end = System.currentTimeMillis() + 5000;
        // The flag is set asynchronously, so the loop polls it for up to 5 seconds.
        while (!MRGS.getUserDefaults("MRGSIsSourceSent", false) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(MRGS.getUserDefaults("MRGSIsSourceSent", false));
    }
}
