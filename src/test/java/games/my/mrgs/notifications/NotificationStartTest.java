/*
 * Checks that starting the SDK initializes the notification center and sends the Firebase push
 * token to the backend in a deviceToken request carrying the app id as a query parameter. It also
 * checks that MRGSPushNotificationHandler ends up holding that same token.
 */
package games.my.mrgs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import games.my.mrgs.TestSdk;
import games.my.mrgs.notifications.internal.NotificationCenterImpl;

@RunWith(RobolectricTestRunner.class)
public class NotificationStartTest {

    @Test
    public void startSendsThePushTokenToTheBackendAndKeepsIt() throws InterruptedException {
        TestSdk.start();
        assertTrue(NotificationCenterImpl.isInitialized());

        final String token = FirebaseMessaging.getInstance().getToken().getResult();
        final Backend.Request request = TestSdk.request("deviceToken");
        assertEquals(token, request.field("deviceToken"));
        assertEquals(TestSdk.APP_ID, request.get.get("appId"));

        // the token file is written right after the request is queued
        for (int i = 0; i < 100 && MRGSPushNotificationHandler.getToken().isEmpty(); i++) {
            // Polls up to 100 times at 50 ms, about five seconds, because the stored token appears
            // asynchronously.
            Thread.sleep(50);
        }
        assertEquals(token, MRGSPushNotificationHandler.getToken());
    }
}
