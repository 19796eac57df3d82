/*
 * Gets two answers without any dialog. Before setUp the flow reports appIdNotSet, and after setUp
 * a DE user is outside COPPA scope. Both answers come through the same callback in call order, and
 * ShadowDialog confirms that no dialog was shown.
 */
package games.my.mrgs.coppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import games.my.mrgs.TestSdk;
import games.my.mrgs.gdpr.Flows;

@RunWith(RobolectricTestRunner.class)
public class CoppaOutsideScopeTest {

    @Test
    public void aUserOutsideGbAndUsGetsNoDialog() {
        TestSdk.backend().state.put("country", "DE");
        TestSdk.start();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MRGSCOPPA coppa = MRGSCOPPA.getInstance();
        final List<Object> results = new ArrayList<>();
        final MRGSCOPPA.OnShowResultCallback callback = (result, error) ->
                results.add(error != null ? error.getErrorText() : result.getResultReason());

        // Called before setUp, so it is answered with the appIdNotSet error.
        coppa.showCoppaFlowIfNeed(activity, callback);
        coppa.setUp(TestSdk.APP_ID, TestSdk.APP_SECRET);
        coppa.showCoppaFlowIfNeed(activity, callback);
        Flows.await("the answers", () -> results.size() == 2);
        // The order of the list shows that the two answers arrive in the order of the calls.
        assertEquals(List.of(MRGSCOPPAException.appIdNotSet().getErrorText(), MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA), results);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
