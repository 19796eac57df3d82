/*
 * Checks that stored tracking links go out on an online action, and only while an activity is
 * started. A link written to AdTrackingLinkStorage before start-up stands for what the last run
 * kept. Links added while the game is stopped wait for it to resume and for the next online
 * action. Each link is sent once.
 */
package games.my.mrgs.advertising;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.TestSdk;
import games.my.mrgs.advertising.internal.AdTrackingLink;
import games.my.mrgs.advertising.internal.AdTrackingLinkManager;
import games.my.mrgs.advertising.internal.AdTrackingLinkStorage;
import games.my.mrgs.internal.MRGSTransferManager;

@RunWith(RobolectricTestRunner.class)
public class TrackingLinksTest {

    @Test
    public void sendsKeptLinksOnceWhileTheAppIsStartedOnEachOnlineAction() throws InterruptedException {
        // Tracking links point at the backend's /t/ path, where sent() counts them.
        final String links = TestSdk.backend().url() + "/t/";
        final Application app = RuntimeEnvironment.getApplication();
        // what the last run kept
        new AdTrackingLinkStorage().write(app, List.of(new AdTrackingLink(links + "kept", new AtomicInteger())));
        // The SDK starts after the storage write, so it finds the kept link.
        TestSdk.start();

        final ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        online(1);
        Ads.until("kept link sent", () -> sent("kept") == 1);

        // Stopping the only activity sends the app to the background.
        game.pause().stop();
        AdTrackingLinkManager.INSTANCE.addLinks(app, List.of(links + "a", links + "b"));
        online(2);
        // Gives any send that should not happen 300 ms to reach the backend before checking that
        // none did.
        Thread.sleep(300);
        assertEquals("nothing goes out while stopped", 0, sent("a") + sent("b"));

        game.start().resume();
        online(3);
        Ads.until("new links sent", () -> sent("a") + sent("b") >= 2);
        Thread.sleep(300);
        // After another 300 ms each link is still sent exactly once: a, b and the kept link.
        assertEquals(1, sent("a"));
        assertEquals(1, sent("b"));
        assertEquals(1, sent("kept"));
    }

    /** An answer to the "online" action, as the server gives it. */
    private static void online(int n) {
        // Puts an online GET into the SDK's sending buffer; TestSdk.request then waits for the
        // n-th online request at the backend.
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "online")));
        TestSdk.request("online", n);
    }

    /**
     * Counts backend requests recorded under action t whose path is /t/<link>.
     */
    private static long sent(String link) {
        return TestSdk.backend().requests("t").stream().filter(r -> r.path.equals("/t/" + link)).count();
    }
}
