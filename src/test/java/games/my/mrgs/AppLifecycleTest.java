/*
 * Checks when the SDK counts the app as active under Robolectric. After start, the app becomes
 * active once an activity is set up, and the newest activity becomes current. An applicationRun
 * request reports a first launch along with the app's package. The app stays active until the last
 * started activity stops. At that point one applicationExit request carrying a session is sent,
 * and no second applicationRun appears.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

    @Test
    public void firstStartedActivitySendsRunAndLastStoppedSendsExit() {
        TestSdk.start();
        final MRGService service = MRGService.getInstance();
        assertFalse(service.isAppActive());

        final ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        final ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(service.isAppActive());
        assertSame(second.get(), service.getCurrentActivity());
        final Backend.Request run = TestSdk.request("applicationRun");
        assertEquals("1", run.field("application", "isFirstLaunch"));
        assertEquals("ru.pelraro.games.BattleCore", run.field("application", "applicationBundleIdentifier"));

        // Stopping only the second activity leaves the first one started, so the app must still
        // count as active.
        second.pause().stop();
        assertTrue(service.isAppActive());
        first.pause().stop();
        assertFalse(service.isAppActive());
        final Backend.Request exit = TestSdk.request("applicationExit");
        assertEquals(1, TestSdk.backend().requests("applicationRun").size());
        assertNotNull(exit.field("session"));
    }
}
