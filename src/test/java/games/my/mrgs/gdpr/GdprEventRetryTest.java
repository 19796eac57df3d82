/*
 * Checks that an accept event the backend refuses is kept under unsent_events in the mrgs.gdpr
 * preferences and sent again once an activity starts.
 */
package games.my.mrgs.gdpr;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import games.my.mrgs.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class GdprEventRetryTest {

    @Test
    public void anAcceptTheServerRefusedIsSentAgainAtTheAppStart() {
        final Application app = TestSdk.start();
        final SharedPreferences unsent = app.getSharedPreferences("mrgs.gdpr", Context.MODE_PRIVATE);
        // Arranges for a gdpr request to fail, so the accept below is refused and only one gdpr
        // request exists until the retry.
        TestSdk.backend().failNext("gdpr", 1);

        MRGSGDPR.getInstance().setUserHasAcceptedAgreement(app, false, true, TestSdk.APP_ID);
        // The send is asynchronous, so the test waits until the refused event is stored before
        // counting requests.
        Flows.await("the event kept", () -> unsent.contains("unsent_events") && !unsent.getStringSet("unsent_events", null).isEmpty());
        assertEquals(1, TestSdk.backend().requests("gdpr").size());

        // Starting an activity triggers the retry: it becomes gdpr request 2, and the stored set
        // empties once it succeeds.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("mrgsgdpr", Flows.request("gdpr", 2).get.get("action"));
        Flows.await("the event sent", () -> unsent.getStringSet("unsent_events", null).isEmpty());
    }
}
