/*
 * Checks that one CCPA preference is pushed to every ad and analytics SDK. The backend's geo
 * answer is US and CA, so once MRGSCCPA reports the user under CCPA, the GDPR module offers the
 * CCPA button. Setting NOT_SHARING and then SHARE flips each SDK's privacy field, read straight
 * from the SDK classes. The asserts follow each setter with no await, so the preference has to
 * reach every SDK before the setter returns.
 */
package games.my.mrgs.ccpa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import games.my.mrgs.TestSdk;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.Flows;

@RunWith(RobolectricTestRunner.class)
public class CcpaTest {

    @Test
    public void aCaliforniansChoiceReachesEveryAdNetworkAtOnce() {
        // Country and region have to be in backend state before start, so the geo request made at
        // start returns them.
        TestSdk.backend().state.put("country", "US");
        TestSdk.backend().state.put("region", "CA");
        TestSdk.start();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MRGSCCPA ccpa = MRGSCCPA.getInstance(activity);
        // The geo answer arrives asynchronously, so isUnderCCPA is polled with the looper running.
        Flows.await("the country", ccpa::isUnderCCPA);
        assertTrue(MRGSGDPR.getInstance().shouldShowCCPAButton(activity));
        final FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(activity);

        ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.doNotSell);
        assertEquals(CCPA.CCPA_CONSENT.OPT_OUT_SALE, ((CCPA) Chartboost.dataUseConsent).consent);
        assertArrayEquals(new String[]{"LDU"}, FacebookSdk.dataProcessingOptions);
        assertEquals("false", firebase.userProperties.get("allow_personalized_ads"));
        assertEquals(Boolean.TRUE, FlurryAgent.dataSaleOptOut);
        // In the US Privacy string, 1YY- means version 1, notice given, opted out of sale, and
        // LSPA not stated.
        assertEquals("1YY-", InneractiveAdManager.usPrivacyString);
        assertEquals("true", IronSource.metaData.get("do_not_sell"));
        // The AppsFlyer partner filter is checked only for opting out.
        assertTrue(AppsFlyerLib.getInstance().sharingFilterForAllPartners);

        ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_SHARE);
        assertEquals(Boolean.FALSE, AppLovinPrivacySettings.doNotSell);
        assertEquals(CCPA.CCPA_CONSENT.OPT_IN_SALE, ((CCPA) Chartboost.dataUseConsent).consent);
        // An empty options array clears the LDU flag set before.
        assertArrayEquals(new String[0], FacebookSdk.dataProcessingOptions);
        assertEquals("true", firebase.userProperties.get("allow_personalized_ads"));
        assertEquals(Boolean.TRUE, firebase.analyticsCollectionEnabled);
        assertEquals(Boolean.FALSE, FlurryAgent.dataSaleOptOut);
        assertEquals("1YN-", InneractiveAdManager.usPrivacyString);
        assertEquals("false", IronSource.metaData.get("do_not_sell"));
    }
}
