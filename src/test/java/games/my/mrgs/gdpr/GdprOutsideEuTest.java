/*
 * With the backend reporting country US, asking for the default agreement shows no dialog. The
 * delegate gets an accept without advertising, and no agreed version is stored.
 */
package games.my.mrgs.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import games.my.mrgs.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class GdprOutsideEuTest {

    @Test
    public void aUserOutsideTheEuIsAcceptedWithoutTheDialog() {
        // The country goes into backend state before TestSdk.start, so it is already in place for
        // the SDK's first requests.
        TestSdk.backend().state.put("country", "US");
        TestSdk.start();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MRGSGDPR gdpr = MRGSGDPR.getInstance();
        final List<Object> answers = GdprAgreementTest.Answers.of(gdpr);

        gdpr.showDefaultAgreementAtActivity(activity, TestSdk.APP_ID);
        Flows.await("the answer", () -> !answers.isEmpty());
        assertEquals(List.of(false), answers);
        assertNull(ShadowDialog.getLatestDialog());
        // -1 is the same value resetModule leaves, so no agreement was recorded for this user.
        assertEquals(-1, gdpr.getAgreedVersion(activity));
    }
}
