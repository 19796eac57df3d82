/*
 * Server time is 0 before start. After start and the config request, it is polled for up to 5
 * seconds until it is non-zero.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {

    @Test
    public void serverTimeFollowsTheBackendsCurrentTime() throws InterruptedException {
        assertEquals(0, MRGService.getInstance().getServerTime());
        TestSdk.start();
        TestSdk.request("config");
        final long end = System.currentTimeMillis() + 5000;
        while (MRGService.getInstance().getServerTime() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Both values are in seconds, since the local milliseconds are divided by 1000.0. The
        // third argument allows a 2-second difference.
        assertEquals(System.currentTimeMillis() / 1000.0, MRGService.getInstance().getServerTime(), 2);
    }
}
