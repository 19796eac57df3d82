/*
 * Creates a notification channel group and a channel inside it through MRGSNotificationCenter. It
 * reads both back through the center's own listing calls, then deletes them. The group is created
 * first so the channel can name it, and the read-back checks that every property set on the
 * channel survives.
 */
package games.my.mrgs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import games.my.mrgs.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelTest {

    @Test
    public void channelsAndGroupsAreCreatedListedAndDeleted() {
        final Application app = TestSdk.start();
        final MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        center.createNotificationChannelGroup(app, new MRGSNotificationChannelGroup("events", "Events"));
        final MRGSNotificationChannel raids = new MRGSNotificationChannel("raids", "Raids", NotificationManager.IMPORTANCE_HIGH);
        raids.setGroup("events");
        raids.setDescription("Your base is under attack");
        raids.enableVibration(true);
        // The sound is given as a bare raw resource name; the listing returns it as an
        // android.resource URI built from the app's package and raw/horn.
        raids.setSound("horn");
        center.createNotificationChannel(app, raids);

        assertTrue(center.isNotificationGroupExists(app, "events"));
        assertTrue(center.isNotificationChannelExists(app, "raids"));
        // Taking the first group relies on "events" being the only group created here.
        assertEquals("Events", center.getNotificationChannelGroups(app).get(0).getName());
        // Channels are looked up by id because the list can hold others, such as the SDK's default
        // channel.
        final MRGSNotificationChannel listed = center.getNotificationChannels(app).stream()
                .filter(channel -> channel.getId().equals("raids")).findFirst().get();
        assertEquals(NotificationManager.IMPORTANCE_HIGH, listed.getImportance());
        assertEquals("events", listed.getGroup());
        assertEquals("Your base is under attack", listed.getDescription());
        assertTrue(listed.shouldVibrate());
        assertEquals("android.resource://ru.pelraro.games.BattleCore/raw/horn", listed.getSound());

        // The channel is deleted before its group, and afterwards both existence checks return
        // false.
        center.deleteNotificationChannel(app, "raids");
        center.deleteNotificationChannelGroup(app, "events");
        assertFalse(center.isNotificationChannelExists(app, "raids"));
        assertFalse(center.isNotificationGroupExists(app, "events"));
    }
}
