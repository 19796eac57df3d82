/*
 * With the automatic COPPA flow enabled, asking for the default agreement shows the COPPA dialog
 * first. Answering over-aged opens the agreement dialog next, and accepting it leaves exactly one
 * recorded answer, false.
 */
package games.my.mrgs.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import games.my.mrgs.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class CoppaBeforeGdprTest {

    @Test
    public void theAutomaticCoppaFlowRunsBeforeTheAgreement() {
        TestSdk.start();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MRGSGDPR gdpr = MRGSGDPR.getInstance();
        final List<Object> answers = GdprAgreementTest.Answers.of(gdpr);
        // The automatic flow has to be enabled before the agreement is requested, so that it runs
        // first.
        gdpr.enableAutomaticCOPPAFlow(TestSdk.APP_ID, TestSdk.APP_SECRET);

        gdpr.showDefaultAgreementAtActivity(activity, TestSdk.APP_ID);
        final WebView coppa = Flows.awaitDialogPage(null);
        final Dialog coppaDialog = ShadowDialog.getLatestDialog();
        Flows.follow(coppa, "about:blank?age=overAged");
        // Waits for a dialog other than the COPPA one, which is the agreement opened after the age
        // answer.
        final WebView agreement = Flows.awaitDialogPage(coppaDialog);
        assertTrue(Flows.page(agreement).contains("Terms and privacy"));
        Flows.follow(agreement, "about:blank?action=accept");
        assertEquals(List.of(false), answers);
    }
}
