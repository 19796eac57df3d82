/*
 * Loads one campaign end to end. The factory hands out one shared advert, while
 * createMRGSAdvertising makes new ones. loadContent sends a campaign check, and the loaded
 * callback follows once the creative sits in the cache directory. A second load right after is
 * answered from the cache with no further check request.
 */
package games.my.mrgs.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.Backend;
import games.my.mrgs.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingLoadTest {

    @Test
    public void loadsACampaignAndItsCheckedFilesOncePerMinute() {
        final Application app = TestSdk.start();
        final MRGSAdvert advert = MRGSAdvertisingFactory.getMRGSAdvertising();
        assertSame(advert, MRGSAdvertisingFactory.getMRGSAdvertising());
        assertNotSame(advert, MRGSAdvertisingFactory.createMRGSAdvertising(false));

        final Ads ads = Ads.of(advert);
        advert.loadContent();
        final Backend.Request check = TestSdk.request("iuas_check_campaign");
        // A first load asks for the md5 header and sends no forcevideo flag and no watch history.
        assertEquals("1", check.field("md5_header"));
        assertNull(check.field("forcevideo"));
        assertNull("nothing shown yet", check.field("watch_history"));
        Ads.until("loaded", () -> ads.loaded + ads.errors > 0);
        assertEquals(1, ads.loaded);
        assertTrue(advert.canShowContent());
        // Creatives are cached under piligrim/<campaign id>/ in the app's cache directory.
        assertTrue(new File(app.getCacheDir(), "piligrim/101/banner.png").isFile());

        advert.loadContent();
        // The loaded count rises to 2 straight away, and the check count stays at 1.
        assertEquals("answered from the cache", 2, ads.loaded);
        assertEquals(1, TestSdk.backend().requests("iuas_check_campaign").size());
    }
}
