/*
 * Checks local push scheduling with alarms. A future push sets one alarm and is listed by id until
 * removed. A push dated in the past is dropped and sets no alarm. The alarm time and the listed
 * date show the precision the center keeps.
 */
package games.my.mrgs.notifications;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class LocalPushScheduleTest {

    @Test
    public void aFuturePushSetsAnAlarmAndIsListedUntilRemoved() {
        final Application app = TestSdk.start();
        final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        final MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        center.enableNotifications(2);

        final long due = System.currentTimeMillis() + 60_000;
        final MRGSPushNotification push = MRGSPushNotification.create("Your energy is full", 7, new Date(due));
        push.setTitle("BattleCore");
        push.getDeveloperPayload().put("screen", "shop");
        center.addLocalPush(push);

        // The alarm fires at the due time cut to whole seconds: a due of 1_700_000_012_345 ms
        // becomes 1_700_000_012_000.
        assertEquals(due / 1000 * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        final MRGSPushNotification listed = center.getLocalPush(7);
        assertEquals("BattleCore", listed.getTitle());
        assertEquals("Your energy is full", listed.getMessage());
        assertEquals("shop", listed.getDeveloperPayload().get("screen"));
        // The listed date holds seconds in its millisecond field: the same example reads back as
        // 1_700_000_012.
        assertEquals(due / 1000, listed.getDate().getTime());

        // A push one minute in the past is not stored, so there is still one alarm and one listed
        // push.
        center.addLocalPush(MRGSPushNotification.create("Too late", 8, new Date(System.currentTimeMillis() - 60_000)));
        assertNull(center.getLocalPush(8));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1, center.getAllLocalPushes().size());

        // Removing by id cancels the alarm and drops the push from the list.
        center.removeLocalPush(7);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(center.getAllLocalPushes().isEmpty());
    }
}
