/*
 * Checks the remote config cycle. The SDK asks the config endpoint at start, and listeners
 * registered beforehand receive the parsed MRGSConfig. RemoteConfigStorage then reads the same
 * values back from the file it wrote, and the raw file must not contain the key name as plain
 * text.
 */
package games.my.mrgs.internal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import games.my.mrgs.TestSdk;
import games.my.mrgs.utils.MRGSFileManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void configIsAskedAtStartStoredEncodedAndHandedToListeners() throws InterruptedException {
        TestSdk.backend().state.put("gdprVersion", 7);
        final CountDownLatch updated = new CountDownLatch(1);
        final AtomicReference<MRGSConfig> received = new AtomicReference<>();
        // Registered before start so the first update is not missed.
        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(config -> {
            received.set(config);
            updated.countDown();
        });
        TestSdk.start();
        // The config request carries mobTrackingEnabled as 0 in this setup.
        assertEquals(0, TestSdk.request("config").field("mobTrackingEnabled"));
        // await returns false on timeout rather than failing, so a missing update shows up as a
        // null pointer on the next line.
        updated.await(10, TimeUnit.SECONDS);
        assertEquals(7, received.get().getGdprVersion());

        // A restart reads the stored config, which is not kept as plain text.
        final MRGSConfig stored = new RemoteConfigStorage().read();
        assertNotNull(stored);
        assertEquals(7, stored.getGdprVersion());
        // The file is read as raw bytes; if its UTF-8 decoding lacks the key, the config is not
        // kept as readable text.
        final byte[] file = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini");
        assertFalse(new String(file, StandardCharsets.UTF_8).contains("gdprVersion"));
    }
}
