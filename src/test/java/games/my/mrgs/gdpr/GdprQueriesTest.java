/*
 * Walks the calls a game makes when it draws its own agreement UI: whether the user is under GDPR,
 * whether to show the agreement, recording an accept, and resetting. All callbacks share one list,
 * so each answer is identified by its position. gdpr requests are counted by index across the
 * whole test.
 */
package games.my.mrgs.gdpr;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import games.my.mrgs.TestSdk;
import games.my.mrgs.gdpr.internal.VersionHandler;

/** The calls for a game that shows its own agreement UI. */
@RunWith(RobolectricTestRunner.class)
public class GdprQueriesTest {

    @Test
    public void aCustomUiAsksAcceptsAndResets() {
        TestSdk.start();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MRGSGDPR gdpr = MRGSGDPR.getInstance();
        final List<Boolean> answers = new ArrayList<>();
        assertEquals(List.of("en", "ru"), gdpr.getSupportedLocalizations(activity));

        // Both checks answer asynchronously, hence the waits on list size; each answers true for a
        // user who has not accepted yet.
        gdpr.checkIfUserGetsUnderGDPR(activity, TestSdk.APP_ID, answers::add);
        Flows.await("under GDPR", () -> answers.size() == 1);
        gdpr.shouldShowGDPR(activity, TestSdk.APP_ID, true, answers::add);
        Flows.await("should show", () -> answers.size() == 2);
        assertEquals(List.of(true, true), answers);
        // The queries send the open event as gdpr request 1 even though no dialog is shown.
        assertEquals("mrgsgdprOpen", Flows.request("gdpr", 1).get.get("action"));

        // Recording the accept stores the current default version at once, with no wait before
        // reading it, and sends request 2.
        gdpr.setUserHasAcceptedAgreement(activity, true, true, TestSdk.APP_ID);
        assertEquals(VersionHandler.CURRENT_AGREEMENT_DEFAULT_VERSION, gdpr.getAgreedVersion(activity));
        final Backend.Request accepted = Flows.request("gdpr", 2);
        assertEquals("mrgsgdpr", accepted.get.get("action"));
        assertEquals("1", accepted.get.get("sendEmail"));
        // After accepting the current version the answer is false, and it arrives without a wait
        // as the third entry.
        gdpr.shouldShowGDPR(activity, TestSdk.APP_ID, true, answers::add);
        assertEquals(false, answers.get(2));

        gdpr.resetModule(activity);
        assertEquals(-1, gdpr.getAgreedVersion(activity));

        // With both flags false the version is still stored, and request 3 carries dialog set to
        // "0".
        gdpr.setUserHasAcceptedAgreement(activity, false, false, TestSdk.APP_ID);
        assertEquals(VersionHandler.CURRENT_AGREEMENT_DEFAULT_VERSION, gdpr.getAgreedVersion(activity));
        assertEquals("0", Flows.request("gdpr", 3).get.get("dialog"));
    }
}
