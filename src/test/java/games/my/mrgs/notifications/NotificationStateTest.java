/*
 * Verifies that notification group switches and a scheduled local push survive a restart. The test
 * switches groups on and off and adds a push with group, sound and payload. It then wipes the
 * alarms, initializes NotificationCenterImpl again and expects the switches, the alarm and the
 * push JSON to come back from what was saved. It ends by checking that a push added after group 2
 * is disabled is neither scheduled nor stored.
 */
package games.my.mrgs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.notifications.internal.NotificationCenterImpl;
import games.my.mrgs.notifications.internal.NotificationDiagnostic;

@RunWith(RobolectricTestRunner.class)
public class NotificationStateTest {

    @Test
    public void switchesAndLocalPushesAreKeptAcrossARestart() {
        final Application app = TestSdk.start();
        final MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        // Android 13+: off until the game turns them on
        assertFalse(center.isNotificationsEnabled(2));

        center.enableNotifications(2);
        center.disableNotifications(3);
        assertTrue(center.isNotificationsEnabled(2));
        assertFalse(center.isNotificationsEnabled(3));
        // Group 1 is never switched in this test and reports off.
        assertFalse(center.isNotificationsEnabled(1));
        final long due = System.currentTimeMillis() + 60_000;
        final MRGSPushNotification push = MRGSPushNotification.create("Harvest", 40, new Date(due));
        push.setGroupId(3);
        push.setSound("horn");
        // Sound and payload are filled in so that the JSON comparison after the restart covers
        // them too.
        push.getDeveloperPayload().put("field", 2);
        center.addLocalPush(push);

        // after a reboot the alarms are gone; the center of the next start reads what was saved
        ShadowAlarmManager.reset();
        // Initializing again with the default options acts as the next start, which has only the
        // saved state to go on.
        NotificationCenterImpl.initialize(app, MRGSSettings.getDefault().latestOptions(app), NotificationDiagnostic.class, null);
        assertTrue(center.isNotificationsEnabled(2));
        assertFalse(center.isNotificationsEnabled(3));
        final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The alarm comes back at the due time cut to whole seconds, e.g. 123456789 ms becomes
        // 123456000 ms.
        assertEquals(due / 1000 * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(push.getJson(), center.getLocalPush(40).getJson());
        // Removing push 40 empties the alarm queue, which the null check below relies on.
        center.removeLocalPush(40);

        center.disableNotifications(2);
        center.addLocalPush(MRGSPushNotification.create("Muted", 41, new Date(System.currentTimeMillis() + 60_000)));
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(center.getLocalPush(41));
    }
}
