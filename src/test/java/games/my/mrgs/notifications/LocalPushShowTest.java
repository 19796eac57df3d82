/*
 * Fires scheduled alarms by hand and checks what follows. The local delegate hears each push as it
 * fires. The tray shows the push on the default channel with the mrgs_push_icon drawable, and the
 * push leaves the pending list. Pushes sharing a group id fold into one summary under the first
 * push's id, listing every message. Sending the summary's delete intent resets the group, so the
 * next push shows under its own id.
 */
package games.my.mrgs.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class LocalPushShowTest {
    /**
     * Collects "id message isLocal" strings from the delegate in firing order.
     */
    private final List<String> received = new ArrayList<>();

    @Test
    public void firedAlarmsReachTheDelegateAndTheTrayWithAGroupAsOneSummary() throws Exception {
        final Application app = TestSdk.start();
        final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        final ShadowNotificationManager tray = shadowOf(app.getSystemService(NotificationManager.class));
        final MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        center.enableNotifications(2);
        // Only receipt is recorded here; clicks are not exercised.
        center.setLocalDelegate(new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {
            @Override
            public void clickOnNotification(int id, String title, String msg, MRGSMap payload, boolean isLocal) {
            }

            @Override
            public void receivedNotification(int id, String title, String msg, MRGSMap payload, boolean isLocal) {
                received.add(id + " " + msg + " " + isLocal);
            }
        });

        center.addLocalPush(push(11, "Gold mine is full"));
        fire(alarms);
        // isLocal is true for a push fired from an alarm.
        assertEquals(List.of("11 Gold mine is full true"), received);
        final Notification single = tray.getNotification(11);
        assertEquals("MRGS_DEFAULT_CHANNEL", single.getChannelId());
        final int icon = app.getResources().getIdentifier("mrgs_push_icon", "drawable", app.getPackageName());
        assertNotEquals(0, icon);
        assertEquals(icon, single.getSmallIcon().getResId());
        // A fired push is no longer listed as pending.
        assertTrue(center.getAllLocalPushes().isEmpty());

        center.addLocalPush(push(12, "Troops are trained"));
        fire(alarms);
        // The second push in group 5 adds no notification: the tray still holds one, now a summary
        // under id 11 with the group title and both lines.
        assertEquals(1, tray.size());
        final Notification summary = tray.getNotification(11);
        assertEquals("Base", summary.extras.getString(Notification.EXTRA_TITLE));
        assertArrayEquals(new CharSequence[]{"Gold mine is full", "Troops are trained"},
                summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        // swiped away: the group starts again
        summary.deleteIntent.send();
        TestSdk.idle();
        center.addLocalPush(push(13, "Shield is down"));
        fire(alarms);
        // With the group reset, push 13 appears under its own id instead of updating summary 11.
        assertNotNull(tray.getNotification(13));
    }

    /**
     * Builds a push due in a minute, in group 5 with a group title and message, so every push
     * built here joins the same group.
     */
    private static MRGSPushNotification push(int id, String message) {
        final MRGSPushNotification push = MRGSPushNotification.create(message, id, new Date(System.currentTimeMillis() + 60_000));
        push.setGroupId(5);
        push.setGroupTitle("Base");
        push.setGroupMessage("News from your base");
        return push;
    }

    /**
     * Fires the earliest scheduled alarm and runs queued work, so the delegate and the tray are
     * updated before the assertions.
     */
    private static void fire(ShadowAlarmManager alarms) {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestSdk.idle();
    }
}
