/*
 * Checks that MRGSLog.d writes to logcat under MRGSLog.LOG_TAG and to a file in the app's
 * mrgservice/logs directory. Once the backend marks the device as a test device, logs are sent in
 * a LogToServer request that still contains the first message.
 */
package games.my.mrgs;

import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;

import games.my.mrgs.utils.MRGSFileManager;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Test
    public void logsGoToLogcatAndFilesWhichATestDeviceSends() throws Exception {
        TestSdk.start();
        MRGSLog.d("hello from the game");
        assertTrue(ShadowLog.getLogsForTag(MRGSLog.LOG_TAG).stream()
                .anyMatch(item -> item.type == Log.DEBUG && item.msg.equals("hello from the game")));
        final File[] logs = new File(MRGSFileManager.getWritableAppPath() + "mrgservice/logs/").listFiles();
        assertTrue(new String(MRGSFileManager.readFile(logs[0].getPath()), StandardCharsets.UTF_8).contains("hello from the game"));

        // The backend marks this device as a test device: its answers turn log sending on.
        TestSdk.backend().state.put("isTest", "1");
        MRGService.mmCookieSend(new String[]{"a=1"});
        // Waiting for this request and then sleeping lets the answer that carries isTest be
        // handled before more is logged.
        TestSdk.request("mmCookieSend");
        Thread.sleep(500);
        final String line = "x".repeat(1000);
        // Seventy lines of 1000 characters add about 70,000 characters of log before the next
        // cookie call, after which a LogToServer request is expected.
        for (int i = 0; i < 70; i++) {
            MRGSLog.d(line);
        }
        MRGService.mmCookieSend(new String[]{"b=2"});
        final String sent = (String) TestSdk.request("LogToServer").field("log");
        assertTrue(sent.contains("hello from the game"));
    }
}
