/*
 * Starts the SDK through MRGService.service with explicit params instead of TestSdk.start. It then
 * reads the saved options back through MRGSSettings.latestOptions, as a start without the game's
 * own init code would.
 */
package games.my.mrgs.internal.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class StartupWithParamsTest {

    @Test
    public void startsWithParamsAndAColdStartReadsThemBack() {
        // Makes sure the test backend exists before the service starts; the returned value is not
        // needed.
        TestSdk.backend();
        final Application app = RuntimeEnvironment.getApplication();
        final MRGServiceParams params = MRGServiceParams.init(TestSdk.APP_ID, TestSdk.APP_SECRET, MRGSPlatform.ANDROID);
        // The three flags get mixed values (true, false, true), so the read-back shows each one is
        // saved on its own.
        params.setDeferredPushStart(true);
        params.setClearNotificationTrayEnabled(false);
        params.setUserAnonymizationEnabled(true);
        MRGService.service(app, params);
        assertTrue(MRGService.getInstance().isInitialized());

        // A cold start (a push arriving with the app closed) reads the saved options.
        final MRGServiceParams saved = new MRGSSettings().latestOptions(app);
        assertEquals(TestSdk.APP_ID, saved.getAppId());
        assertEquals(MRGSPlatform.ANDROID, saved.getPlatform());
        assertTrue(saved.isDeferredPushStart());
        assertFalse(saved.isClearNotificationTrayEnabled());
        assertTrue(saved.isUserAnonymizationEnabled());
    }
}
