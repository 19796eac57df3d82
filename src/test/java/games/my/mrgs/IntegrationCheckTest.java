/*
 * Runs checkIntegration three times. Before start it fails with a fixed not-initialised message.
 * After start it sends CheckIntegration with the package name, but still fails because no
 * application start was seen. Once an activity is set up and the backend state reports a payments
 * secret and a push server key, it succeeds.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class IntegrationCheckTest {

    @Test
    public void failsBeforeStartUpAndReportsTheBackendsAnswerAfter() throws InterruptedException {
        MRGSIntegrationCheckResult result = check();
        assertEquals(MRGSIntegrationCheckResult.Status.FAILED, result.getStatus());
        assertEquals("MRGService wasn't initialised", result.getCheckResult());

        TestSdk.start();
        result = check();
        assertEquals("ru.pelraro.games.BattleCore", TestSdk.request("CheckIntegration").field("bundle_id"));
        assertEquals(MRGSIntegrationCheckResult.Status.FAILED, result.getStatus());
        // The result text is passed as the assertion message, so a failure shows what the check
        // reported.
        assertTrue(result.getCheckResult(), result.getCheckResult().contains("the application start wasn't seen"));

        // Setting up an activity supplies the application start that the previous run lacked.
        Robolectric.buildActivity(Activity.class).setup();
        TestSdk.backend().state.put("paymentsSecret", "set");
        TestSdk.backend().state.put("pushServerKey", "set");
        result = check();
        assertEquals(result.getCheckResult(), MRGSIntegrationCheckResult.Status.SUCCESS, result.getStatus());
    }

    private static MRGSIntegrationCheckResult check() throws InterruptedException {
        final AtomicReference<MRGSIntegrationCheckResult> result = new AtomicReference<>();
        MRGService.getInstance().checkIntegration(result::set);
        final long end = System.currentTimeMillis() + 10_000;
        // Waits up to 10 seconds for the callback, calling TestSdk.idle() between polls.
        while (result.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            TestSdk.idle();
        }
        assertNotNull("no integration check result", result.get());
        return result.get();
    }
}
