/*
 * Follows a tap on a notification from the tray to the game. The click handler activity, built
 * from the notification's content intent, launches the game's launcher activity and passes the
 * click to the group, local or remote delegate. Remote clicks are also reported to the backend.
 * Two grouped local pushes and one Firebase message are delivered first, and the shared clicks
 * list records each callback as text, so the order of delegate calls is checked.
 */
package games.my.mrgs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.TestSdk;
import games.my.mrgs.notifications.internal.MRGSGNotificationClickHandlerActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationClickTest {
    private final List<String> clicks = new ArrayList<>();

    @Test
    public void aTapOpensTheGameAndReachesTheDelegatesAndTheBackend() throws Exception {
        final Application app = TestSdk.start();
        // Grants the notification permission so the tray accepts posts on API levels that require
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Registers a main launcher activity with the package manager so the click handler has a
        // game activity to start.
        final ComponentName launcher = new ComponentName(app, "ru.pelraro.games.BattleCore.BattleCoreActivity");
        final IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        final NotificationManager tray = app.getSystemService(NotificationManager.class);
        final MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        center.enableNotifications(2);
        center.enableNotifications(3);
        // The group delegate receives the group id, the ids and payloads of every push in the
        // group, and isLocal.
        center.setLocalGroupDelegate((groupId, ids, payloads, isLocal) ->
                clicks.add("group " + groupId + " " + ids + " " + payloads + " " + isLocal));
        center.setRemoteDelegate(delegate("remote"));

        // Pushes 21 and 22 share group 9, and each is fired right after it is scheduled, so only
        // its own alarm is pending.
        for (int id = 21; id <= 22; id++) {
            final MRGSPushNotification push = MRGSPushNotification.create("Message " + id, id, new Date(System.currentTimeMillis() + 60_000));
            push.setGroupId(9);
            push.getDeveloperPayload().put("n", id);
            center.addLocalPush(push);
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            TestSdk.idle();
        }
        // The group lives under id 21, the first push's id; tapping it starts the launcher
        // activity.
        final ActivityController<MRGSGNotificationClickHandlerActivity> local = tap(shadowOf(tray).getNotification(21));
        assertEquals(launcher, shadowOf(local.get()).getNextStartedActivity().getComponent());
        local.stop();
        // The group callback is checked after stop, once the handler activity has run through its
        // lifecycle.
        assertEquals(List.of("group 9 [21, 22] [{n=21}, {n=22}] true"), clicks);

        // the local delegate set after the tap still gets it
        center.setLocalDelegate(delegate("local"));
        assertEquals("local 22 Message 22 true", clicks.get(1));

        // A remote message with ref 601 and an aps JSON alert shows under id 601, with the alert
        // text as its message.
        FirebaseMessaging.deliver(app, Map.of("ref", "601", "aps", "{\"alert\":\"Daily reward\"}"));
        tap(shadowOf(tray).getNotification(601)).stop();
        assertEquals("remote 601 Daily reward false", clicks.get(2));
        // The remote click is also reported to the backend, with the ref sent as pushArtikulId.
        assertEquals("601", TestSdk.request("clickPushNotification").field("pushArtikulId"));
        // The first handler activity finished after launching the game.
        assertTrue(local.get().isFinishing());
    }

    /**
     * Takes the intent saved in the notification's content PendingIntent and builds the handler
     * activity from it, as a tap would; setup brings it to resumed.
     */
    private static ActivityController<MRGSGNotificationClickHandlerActivity> tap(Notification notification) {
        final Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(MRGSGNotificationClickHandlerActivity.class, intent).setup();
    }

    /**
     * Returns a delegate that records clicks as "name id message isLocal" and ignores receipt.
     */
    private MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate(String name) {
        return new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {
            @Override
            public void clickOnNotification(int id, String title, String msg, MRGSMap payload, boolean isLocal) {
                clicks.add(name + " " + id + " " + msg + " " + isLocal);
            }

            @Override
            public void receivedNotification(int id, String title, String msg, MRGSMap payload, boolean isLocal) {
            }
        };
    }
}
