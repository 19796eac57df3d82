/*
 * Drives three load failures through the advert delegates: an empty campaign list, a server
 * failure on the campaign check, and a campaign whose video file is marked damaged. Each case runs
 * the main looper until the error callback fires. The first advert's error count staying at 2
 * shows each reply goes only to the advert that asked, and a hash metric -11 for campaign 102 must
 * reach the backend.
 */
package games.my.mrgs.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.Backend;
import games.my.mrgs.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingLoadErrorsTest {

    @Test
    public void reportsNoCampaignAFailedCheckAndABrokenFile() {
        TestSdk.start();
        final Backend backend = TestSdk.backend();
        backend.state.put("advertisingCampaigns", List.of());
        final MRGSAdvert advert = MRGSAdvertisingFactory.getMRGSAdvertising();
        final Ads ads = Ads.of(advert);
        advert.loadContent();
        Ads.until("error", () -> ads.errors > 0);
        assertFalse(advert.canShowContent());
        // The repeated load fails at once without a new check: errors is already 2 and the backend
        // saw only one iuas_check_campaign.
        advert.loadContent();
        assertEquals(2, ads.errors);
        assertEquals(1, backend.requests("iuas_check_campaign").size());

        backend.state.put("advertisingCampaigns", List.of("101", "102", "103"));
        // Only the next check fails; createMRGSAdvertising builds a new advert, apart from the
        // shared one.
        backend.failNext("iuas_check_campaign", 1);
        final MRGSAdvert failing = MRGSAdvertisingFactory.createMRGSAdvertising(false);
        final Ads failingAds = Ads.of(failing);
        failing.loadContent();
        Ads.until("error after the server failed", () -> failingAds.errors > 0);

        // The backend marks ad.mp4 as damaged, so the video advert's downloaded file fails its
        // check.
        backend.state.put("advertisingDamaged", "ad.mp4");
        final MRGSAdvert video = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        final Ads videoAds = Ads.of(video);
        video.loadContent();
        Ads.until("error", () -> videoAds.errors > 0);
        assertEquals("the reply went to the advert that asked", 2, ads.errors);
        assertFalse(video.canShowContent());
        Ads.until("hash metric -11 of campaign 102", () -> Ads.metricSent(-11, 102));
    }
}
