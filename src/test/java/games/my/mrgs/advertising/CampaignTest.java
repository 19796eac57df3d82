/*
 * Checks how MRGSAdvertisingCampaign parses an MRGSMap. A send_time of 1.0 must come through a
 * round trip via JSON text. A campaign whose video and HTML5 fields are JSON null must be typed
 * STATIC.
 */
package games.my.mrgs.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.utils.MRGSJson;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    @Test
    public void aWholeSendTimeSurvivesTheHandOverToTheAdDialog() {
        final MRGSAdvertisingCampaign loaded = MRGSAdvertisingCampaign.fromMRGSMap(new MRGSMap("id", "102")
                .addObject("link", "http://127.0.0.1/store/102").addObject("creative_video_file", "http://127.0.0.1/c/102/ad.mp4")
                .addObject("send_time", 1.0));
        // the controllers get the campaign as JSON text, where 1.0 is written 1
        final MRGSAdvertisingCampaign shown = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(loaded.toMRGSMap().asJsonString()));
        assertNotNull(shown);
        // JSON text may write 1.0 as 1, and a parser can hand that back as an integer; getSendTime
        // must still read 1.0.
        assertEquals(1.0, shown.getSendTime(), 0);
    }

    @Test
    public void aCampaignWhoseVideoAndPlayableAreNullIsStatic() {
        final MRGSAdvertisingCampaign campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(
                "{\"id\":\"101\",\"creative_file\":\"http://127.0.0.1/c/101/banner.png\",\"creative_video_file\":null,\"creative_html5_file\":null}"));
        assertNotNull(campaign);
        // Explicit nulls for creative_video_file and creative_html5_file count as absent, which
        // leaves only creative_file and makes the campaign STATIC.
        assertEquals(MRGSAdvertisingCampaign.ContentType.STATIC, campaign.getType());
    }
}
