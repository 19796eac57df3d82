/*
 * Feeds remote messages through the Firebase and HMS delivery hooks and checks three outcomes.
 * These are the delegate's receivedNotification call, the notification in the tray, and a
 * PushNotificationDidDelivered request whose pushArtikulId is the message ref. Title and alert
 * come from the aps JSON and the payload from params. Without POST_NOTIFICATIONS the delegate is
 * still called but nothing is posted, and a message with no aps reaches neither the delegate nor
 * the tray.
 */
package games.my.mrgs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.hms.push.HmsMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {
    /**
     * Each delegate call flattened as id, message, payload screen and isLocal, e.g. "501 Season
     * starts arena false".
     */
    private final List<String> received = new ArrayList<>();

    @Test
    public void messagesWithApsReachTheDelegateTheTrayAndTheBackend() throws Exception {
        final Application app = TestSdk.start();
        final ShadowNotificationManager tray = shadowOf(app.getSystemService(NotificationManager.class));
        final MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        center.enableNotifications(3);
        center.setRemoteDelegate(new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {
            @Override
            public void clickOnNotification(int id, String title, String msg, MRGSMap payload, boolean isLocal) {
            }

            @Override
            public void receivedNotification(int id, String title, String msg, MRGSMap payload, boolean isLocal) {
                received.add(id + " " + msg + " " + payload.get("screen") + " " + isLocal);
            }
        });

        // without the permission to post, the game is still told
        FirebaseMessaging.deliver(app, Map.of("ref", "500", "aps", "{\"alert\":\"Quiet\"}"));
        // The payload has no screen entry because this message carries no params.
        assertEquals(List.of("500 Quiet null false"), received);
        assertNull(tray.getNotification(500));
        // Cleared so that the next assertion sees only the call for message 501.
        received.clear();

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FirebaseMessaging.deliver(app, Map.of("ref", "501",
                "aps", "{\"title\":\"Arena\",\"alert\":\"Season starts\"}",
                "params", "{\"screen\":\"arena\"}"));
        assertEquals(List.of("501 Season starts arena false"), received);
        final Notification fcm = tray.getNotification(501);
        assertEquals("Arena", fcm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("501", TestSdk.request("PushNotificationDidDelivered", 2).field("pushArtikulId"));

        // The HMS path is expected to post to the same tray, with the alert as the notification
        // text.
        HmsMessaging.deliver(app, Map.of("ref", "502", "aps", "{\"alert\":\"Clan war\"}"));
        assertEquals("Clan war", tray.getNotification(502).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("502", TestSdk.request("PushNotificationDidDelivered", 3).field("pushArtikulId"));

        FirebaseMessaging.deliver(app, Map.of("ref", "503", "params", "{}"));
        assertNull(tray.getNotification(503));
        // Only the calls for 501 and 502 remain, since message 503 without aps never reached the
        // delegate.
        assertEquals(2, received.size());
    }
}
