/*
 * Drives the default GDPR agreement dialog end to end, using the backend's default country. A null
 * activity is reported to the delegate as an error. A real activity then shows a web page, and
 * following one of its links is the user's answer. Answers records delegate callbacks in order,
 * and Flows reads backend requests by endpoint and index, so the assertions check both what the
 * game hears and what was sent.
 */
package games.my.mrgs.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import games.my.mrgs.TestSdk;
import games.my.mrgs.gdpr.internal.VersionHandler;
import games.my.mrgs.internal.MRGSIDCache;

@RunWith(RobolectricTestRunner.class)
public class GdprAgreementTest {

    @Test
    public void anEuUserAcceptsTheDefaultAgreementWithAdvertising() {
        TestSdk.start();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MRGSGDPR gdpr = MRGSGDPR.getInstance();
        final List<Object> answers = Answers.of(gdpr);

        // A null activity gets no dialog, and the error callback has already fired by the next
        // line, so the list holds "error" before any waiting.
        gdpr.showDefaultAgreementAtActivity(null, TestSdk.APP_ID);
        assertEquals(List.of("error"), answers);

        // With advertising on, the page carries the interest-based ads wording checked below and
        // offers the accept_advertising link.
        gdpr.withAdvertising(true);
        gdpr.showDefaultAgreementAtActivity(activity, TestSdk.APP_ID);
        final WebView page = Flows.awaitDialogPage(null);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Flows.page(page).contains("show you ads based on your interests"));
        // The open event is gdpr request 1, sent when the dialog appears; the accept below becomes
        // request 2.
        final Backend.Request opened = Flows.request("gdpr", 1);
        assertEquals("mrgsgdprOpen", opened.get.get("action"));

        // Following the accept_advertising link is the answer: the delegate gets true, the dialog
        // closes and the current default version is stored.
        Flows.follow(page, "about:blank?action=accept_advertising");
        assertEquals(List.of("error", true), answers);
        assertFalse(dialog.isShowing());
        assertEquals(VersionHandler.CURRENT_AGREEMENT_DEFAULT_VERSION, gdpr.getAgreedVersion(activity));
        final Backend.Request accepted = Flows.request("gdpr", 2);
        assertEquals("mrgsgdpr", accepted.get.get("action"));
        assertEquals("1", accepted.get.get("sendEmail"));
        assertEquals(TestSdk.APP_ID, accepted.get.get("appId"));
        final String kept = MRGSIDCache.getGDPRHash().get();
        // Open and accept both carry the hash kept in MRGSIDCache, so one user is tracked under a
        // single hash across the two events.
        assertEquals("one user, one hash", List.of(kept, kept), List.of(opened.get.get("hash"), accepted.get.get("hash")));
    }

    /** Records what the delegate is told: the advertising flag of an accept, or "error". */
    public static final class Answers {
        /**
         * Installs a delegate that appends to the list it returns; the list stays live, so
         * callbacks made after this call show up in it in order.
         */
        public static List<Object> of(MRGSGDPR gdpr) {
            final List<Object> answers = new ArrayList<>();
            gdpr.setDelegate(new MRGSGDPR.MRGSGDPRDelegate() {
                @Override
                public void userHasAcceptedGDPR(boolean advertising) {
                    answers.add(advertising);
                }

                @Override
                public void errorShowingAgreement() {
                    answers.add("error");
                }
            });
            return answers;
        }
    }
}
