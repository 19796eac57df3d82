/*
 * Walks the COPPA dialog through three outcomes with one callback that records an error text or a
 * result reason. Pressing back closes the dialog and counts as the user closing it. An under-aged
 * answer leads through the parent-email form to a consent once the backend marks the email
 * confirmed. After a module reset, an over-aged answer passes through. Flows drives the pages by
 * handing link and form URLs to the WebViewClient.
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
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.PrivacyRoutes;
import games.my.mrgs.TestSdk;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.Flows;
import games.my.mrgs.gdpr.internal.VersionHandler;

@RunWith(RobolectricTestRunner.class)
public class CoppaFlowTest {
    private static final String EMAIL = "parent@mail.example";

    @Test
    public void aChildGetsAParentsConsentAndAnAdultPassesThrough() {
        TestSdk.start(); // the geo answer: GB
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MRGSCOPPA coppa = MRGSCOPPA.getInstance();
        coppa.setUp(TestSdk.APP_ID, TestSdk.APP_SECRET);
        final List<Object> results = new ArrayList<>();
        final MRGSCOPPA.OnShowResultCallback callback = (result, error) ->
                results.add(error != null ? error.getErrorText() : result.getResultReason());

        coppa.showCoppaFlowIfNeed(activity, callback);
        Flows.awaitDialogPage(null);
        // Back on the dialog is reported through the callback as the user closing the flow.
        ShadowDialog.getLatestDialog().onBackPressed();
        Flows.await("closing", () -> results.size() == 1);
        assertEquals(MRGSCOPPAException.userClosed().getErrorText(), results.get(0));

        coppa.showCoppaFlowIfNeed(activity, callback);
        // Passing the previous dialog makes the wait hold out for a new one, not the closed one.
        final WebView page = Flows.awaitDialogPage(ShadowDialog.getLatestDialog());
        Flows.follow(page, "about:blank?age=underAged");
        assertTrue(Flows.page(page).contains("<form action=\"about:blank\""));
        assertTrue(Flows.page(page).contains("name=\"parentEmail\""));
        // A form submit is played as opening its URL; a malformed address ends in an alert.
        Flows.open(page, "about:blank?parentEmail=not-an-email");
        assertEquals("Invalid email format.", Flows.alertMessage());
        Flows.open(page, "about:blank?parentEmail=" + URLEncoder.encode(EMAIL, StandardCharsets.UTF_8));
        Flows.await("the check page", () -> Flows.page(page).contains(EMAIL));
        // The first create request carries the valid address, so the malformed one never reached
        // the backend.
        assertEquals(EMAIL, Flows.request("coppa_email_create", 1).postMap().get("email"));
        Flows.follow(page, "about:blank?action=sendEmailAgain");
        // An immediate resend is refused with a request-limit alert.
        assertTrue(Flows.alertMessage().startsWith("Request limit exceeded"));

        // Marks the email confirmed at the backend, so the next check succeeds.
        PrivacyRoutes.confirm(EMAIL);
        Flows.follow(page, "about:blank?action=checkConfirm");
        Flows.await("the consent", () -> results.size() == 2);
        assertEquals(MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED, results.get(1));
        // The consent also records the agreement at the current default version and sends a gdpr
        // request to the backend.
        assertEquals(VersionHandler.CURRENT_AGREEMENT_DEFAULT_VERSION, MRGSGDPR.getInstance().getAgreedVersion(activity));
        final Backend.Request accepted = Flows.request("gdpr", 1);
        assertEquals("mrgsgdpr", accepted.get.get("action"));
        assertEquals(TestSdk.APP_ID, accepted.get.get("appId"));

        // The reset clears the recorded agreement, so the flow shows again.
        MRGSGDPR.getInstance().resetModule(activity);
        coppa.showCoppaFlowIfNeed(activity, callback);
        Flows.follow(Flows.awaitDialogPage(ShadowDialog.getLatestDialog()), "about:blank?age=overAged");
        Flows.await("the answer", () -> results.size() == 3);
        assertEquals(MRGSCOPPAShowResult.Reason.USER_OVERAGED, results.get(2));
    }
}
