/*
 * Covers a parent's email saved by an earlier run whose token the server no longer knows. The
 * storage is seeded before the SDK starts, and the COPPA flow opens on its check page even in DE.
 * Asking to check the confirmation sends the stored token to coppa_email_check. The server's
 * rejection then brings up the timeout alert and returns the page to the email form.
 */
package games.my.mrgs.coppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import games.my.mrgs.TestSdk;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.Email;
import games.my.mrgs.gdpr.Flows;

@RunWith(RobolectricTestRunner.class)
public class CoppaExpiredLetterTest {

    @Test
    public void aLetterTheServerNoLongerKnowsSendsTheChildBackToTheEmailPage() {
        TestSdk.backend().state.put("country", "DE"); // a pending letter shows the flow anywhere
        // sent in an earlier run
        new CoppaStorage(RuntimeEnvironment.getApplication()).writeEmails(List.of(Email.create("parent@mail.example", "expired-token")));
        TestSdk.start();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // setUp has to come before showing the flow; without it the flow answers with the
        // appIdNotSet error.
        MRGSCOPPA.getInstance().setUp(TestSdk.APP_ID, TestSdk.APP_SECRET);

        MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity);
        final WebView page = Flows.awaitDialogPage(null);
        assertTrue(Flows.page(page).contains("parent@mail.example"));
        Flows.follow(page, "about:blank?action=checkConfirm");
        Flows.await("the email page", () -> Flows.page(page).contains("name=\"parentEmail\""));
        assertEquals("The approval timeout has expired, you need to re-enter email.", Flows.alertMessage());
        // The request field holds a list of values, so the single token is compared as a
        // one-element list.
        assertEquals(List.of("expired-token"), Flows.request("coppa_email_check", 1).field("token"));
    }
}
