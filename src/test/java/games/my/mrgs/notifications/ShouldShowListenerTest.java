/*
 * Checks the should-show listener while a game activity is in the foreground. With no listener, a
 * fired local alarm posts nothing. Once a listener is set, it is asked about each local and remote
 * notification with its id, message and isLocal flag, and its answer decides whether the
 * notification reaches the tray. Here it returns isLocal, so local push 31 is shown and remote
 * message 32 is not.
 */
package games.my.mrgs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import games.my.mrgs.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class ShouldShowListenerTest {
    /**
     * Records each listener query as id, message and isLocal, e.g. "31 Shown true".
     */
    private final List<String> asked = new ArrayList<>();

    @Test
    public void theListenerDecidesAndWithoutItNothingShowsWhileTheGameIsInFront() throws Exception {
        final Application app = TestSdk.start();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        final ShadowNotificationManager tray = shadowOf(app.getSystemService(NotificationManager.class));
        final MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        center.enableNotifications(2);
        center.enableNotifications(3);
        // A started activity puts the game in the foreground, the case this test covers.
        Robolectric.buildActivity(Activity.class).setup();

        center.addLocalPush(MRGSPushNotification.create("Hidden", 30, new Date(System.currentTimeMillis() + 60_000)));
        // Fires the scheduled alarm at once instead of waiting a minute, then idles so that its
        // handling finishes before the tray is checked.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestSdk.idle();
        assertNull(tray.getNotification(30));

        center.setOnShouldShowListener((notification, isLocal) -> {
            asked.add(notification.getId() + " " + notification.getMessage() + " " + isLocal);
            return isLocal;
        });
        center.addLocalPush(MRGSPushNotification.create("Shown", 31, new Date(System.currentTimeMillis() + 60_000)));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestSdk.idle();
        FirebaseMessaging.deliver(app, Map.of("ref", "32", "aps", "{\"alert\":\"Skipped\"}"));

        // Push 30 is absent because it fired before the listener existed.
        assertEquals(List.of("31 Shown true", "32 Skipped false"), asked);
        assertNotNull(tray.getNotification(31));
        assertNull(tray.getNotification(32));
    }
}
