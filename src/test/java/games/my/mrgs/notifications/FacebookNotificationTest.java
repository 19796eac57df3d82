/*
 * Runs the SDK on the FACEBOOK_CLOUD platform in a cloud-hosted game. The current access token is
 * sent as the device token, and a local push is scheduled through AppToUserNotificationSender. The
 * checks read back what the sender recorded: title, body, delay in seconds, payload as JSON, and
 * attached media.
 */
package games.my.mrgs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.AccessToken;
import com.facebook.gamingservices.cloudgaming.AppToUserNotificationSender;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class FacebookNotificationTest {

    @Test
    public void theCloudCenterRegistersThePlayersTokenAndSchedulesThroughTheCloud() {
        TestSdk.backend();
        final Application app = RuntimeEnvironment.getApplication();
        // Cloud hosting and a token valid for an hour are set before MRGService.service, so the
        // start already sees them.
        CloudGameLoginHandler.setCloudHost(true);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-player-token", new Date(System.currentTimeMillis() + 3_600_000)));
        final MRGServiceParams params = MRGServiceParams.init(TestSdk.APP_ID, TestSdk.APP_SECRET, MRGSPlatform.FACEBOOK_CLOUD);
        params.setPushIconLarge("mrgs_push_icon_large");
        MRGService.service(app, params);

        // The deviceToken request carries the player's access token string itself.
        assertEquals("fb-player-token", TestSdk.request("deviceToken").field("deviceToken"));
        final MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        assertEquals("mrgs_push_icon_large", center.getPushLargeIcon());

        final MRGSPushNotification push = MRGSPushNotification.create("Your crops are ready", 51, new Date(System.currentTimeMillis() + 600_000));
        push.setTitle("Farm");
        push.getDeveloperPayload().put("screen", "farm");
        center.addLocalPush(push);

        final AppToUserNotificationSender.Scheduled scheduled = AppToUserNotificationSender.getScheduled().get(0);
        assertEquals("Farm", scheduled.title);
        assertEquals("Your crops are ready", scheduled.body);
        // The delay is in seconds: 600_000 ms is 600 s, and the window down to 598 allows for time
        // passing and rounding between create and schedule.
        assertTrue(scheduled.timeInterval >= 598 && scheduled.timeInterval <= 600);
        assertEquals("{\"screen\":\"farm\"}", scheduled.payload);
        // Media is attached; the large icon set in the params is the only image configured here.
        assertNotNull(scheduled.media);
    }
}
