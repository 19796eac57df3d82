/*
 * Starts the SDK with a server-data delegate, logs a user in, and waits up to 5 seconds for
 * loadServerDataDidFinished. That callback must run on the main looper and receive a map that
 * holds the user's id. The promo banner callback is ignored.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ServerDataTest {

    @Test
    public void aNewUserBringsItsServerDataOnTheMainThread() throws InterruptedException {
        TestSdk.backend();
        final AtomicReference<MRGSMap> data = new AtomicReference<>();
        MRGService.service(RuntimeEnvironment.getApplication(), TestSdk.APP_ID, TestSdk.APP_SECRET, new MRGSServerData.MRGSServerDataDelegate() {
            @Override
            public void loadServerDataDidFinished(MRGSMap serverData) {
                // If this assertion throws inside the callback, data stays unset and the final
                // check fails.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                data.set(serverData);
            }

            @Override
            public void loadPromoBannersDidFinished(MRGSMap promoBanners) {
            }
        });
        MRGSUsers.getInstance().setUserId("42");
        // Waits for the ServerData request that setting the user id triggers.
        TestSdk.request("ServerData");
        final long end = System.currentTimeMillis() + 5000;
        while (data.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            TestSdk.idle();
        }
        assertEquals("42", data.get().get("userId"));
    }
}
