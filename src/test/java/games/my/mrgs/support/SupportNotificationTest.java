/*
 * Checks that the support notification listener hears the unread ticket count once a game activity
 * comes to the foreground, and that the ticket check is sent for the custom user id. It reuses
 * SupportTicketsTest helpers to seed one unread ticket and to wait for the two values the listener
 * adds.
 */
package games.my.mrgs.support;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import games.my.mrgs.TestSdk;

/** A class of its own: the SDK hears the activities of the application it started with. */
@RunWith(RobolectricTestRunner.class)
public class SupportNotificationTest {
    private final MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();

    @Test
    public void theListenerHearsOfUnreadTicketsWhenTheAppComesToTheForeground() {
        TestSdk.start();
        support.setCustomUserId("custom-5");
        SupportTicketsTest.addUnreadTicket("custom-5");
        List<Object> heard = SupportTicketsTest.answer();
        // The listener adds the count and a marker, so that await, which waits for two entries,
        // sees the call as complete.
        support.setSupportNotificationListener(count -> { heard.add(count); heard.add("heard"); });

        Robolectric.buildActivity(Activity.class).setup();

        assertEquals(1, SupportTicketsTest.await(heard).get(0));
        assertEquals("custom-5", TestSdk.request("support_tickets").field("userId"));
    }
}
