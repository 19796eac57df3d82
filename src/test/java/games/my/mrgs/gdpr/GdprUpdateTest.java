/*
 * Checks that a remote config version above the one a user accepted brings the agreement back,
 * even outside the EU, with a page saying the terms changed. The earlier acceptance is written
 * straight into the mrgsgdpr preferences before start. The test waits for VersionHandler to see
 * the newer version before it asks for the dialog.
 */
package games.my.mrgs.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import games.my.mrgs.TestSdk;
import games.my.mrgs.gdpr.internal.VersionHandler;

@RunWith(RobolectricTestRunner.class)
public class GdprUpdateTest {

    @Test
    public void aNewerAgreementInTheRemoteConfigIsShownAgain() {
        // One above the built-in default: if the default were 3, the config carries 4 and the
        // stored 3 is older.
        final int newer = VersionHandler.CURRENT_AGREEMENT_DEFAULT_VERSION + 1;
        TestSdk.backend().state.put("gdprVersion", newer);
        // outside the EU: a user who accepted once is asked again wherever they are
        TestSdk.backend().state.put("country", "US");
        final Application app = RuntimeEnvironment.getApplication();
        // accepted in an earlier run
        app.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).edit()
                .putInt("version", VersionHandler.CURRENT_AGREEMENT_DEFAULT_VERSION).commit();
        TestSdk.start();
        // The config arrives asynchronously, so this wait makes sure the newer version is known
        // before the dialog is requested.
        Flows.await("the remote config", () -> new VersionHandler(app).getAgreementVersion() == newer);

        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MRGSGDPR gdpr = MRGSGDPR.getInstance();
        final List<Object> answers = GdprAgreementTest.Answers.of(gdpr);
        gdpr.showDefaultAgreementAtActivity(activity, TestSdk.APP_ID);
        final WebView page = Flows.awaitDialogPage(null);
        assertTrue(Flows.page(page).contains("have changed"));

        // A plain accept reports false for advertising and stores the newer config version, not
        // the default.
        Flows.follow(page, "about:blank?action=accept");
        assertEquals(List.of(false), answers);
        assertEquals(newer, gdpr.getAgreedVersion(activity));
    }
}
