/*
 * Checks SDK start-up. A context whose asset manager throws is refused with
 * IllegalArgumentException and leaves the service uninitialized. TestSdk.start then brings the SDK
 * up, with the Android platform and app id 1234, and a config request reaches the backend. A
 * second service call with other credentials leaves the first app id in place.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import games.my.mrgs.internal.settings.MRGSSettings;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startsFromTheXmlConfigOnceAndAsksForTheRemoteConfig() {
        // getAssets throws, so the SDK cannot read MRGService.xml and must refuse before it marks
        // itself initialized.
        final ContextWrapper noAssets = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                throw new IllegalStateException("no assets");
            }
        };
        try {
            MRGService.service(noAssets, TestSdk.APP_ID, TestSdk.APP_SECRET);
            fail("a missing MRGService.xml must be refused");
        } catch (IllegalArgumentException expected) {
            assertFalse(MRGService.getInstance().isInitialized());
        }

        TestSdk.start();
        assertTrue(MRGService.getInstance().isInitialized());
        assertEquals(MRGSPlatform.ANDROID, MRGSSettings.getDefault().getOptions().getPlatform());
        assertEquals(TestSdk.APP_ID, MRGSApplication.getInstance().getAppId());
        // Waits up to 10 s for the first config request at the backend and fails the test if none
        // arrives.
        TestSdk.request("config");

        // A service call after start-up is expected to change nothing, so the app id stays 1234.
        MRGService.service(RuntimeEnvironment.getApplication(), "other", "other");
        assertEquals(TestSdk.APP_ID, MRGSApplication.getInstance().getAppId());
    }
}
