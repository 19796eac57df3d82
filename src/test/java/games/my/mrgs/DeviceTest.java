/*
 * Checks device identifiers and the geo-IP lookup after start. The OpenUDID arrives by callback,
 * so openUdid polls for it, while the advertising and vendor ids are read directly. Each id must
 * be non-null and equal on a second read. The geo test makes the first geo request fail, then
 * expects one retry and the backend's country, region and city with no error.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.internal.utils.DeviceUtils;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Before
    public void setUp() {
        TestSdk.start();
    }

    @Test
    public void deviceIdsComeFromTheIdClientsAndStay() throws InterruptedException {
        final String openUdid = openUdid();
        assertNotNull(openUdid);
        assertEquals(openUdid, openUdid());
        final String advertisingId = DeviceUtils.getAdvertisingId();
        assertNotNull(advertisingId);
        assertEquals(advertisingId, DeviceUtils.getAdvertisingId());
        final String vendorId = DeviceUtils.getVendorId();
        assertNotNull(vendorId);
        assertEquals(vendorId, DeviceUtils.getVendorId());
    }

    @Test
    public void geoIpInfoComesFromTheBackendAfterAFailedTry() throws InterruptedException {
        // A count of 1 makes only the first geo request fail. The two requests expected below are
        // that failure and one retry.
        TestSdk.backend().failNext("geo", 1);
        final AtomicReference<MRGSGeoIpInfo> info = new AtomicReference<>();
        final AtomicReference<MRGSError> error = new AtomicReference<>();
        DeviceImpl.fetchGeoIpInfo((geo, e) -> {
            info.set(geo);
            error.set(e);
        });
        // Polls for up to 15 seconds until either callback argument is set, calling TestSdk.idle()
        // each round so the callback has a chance to be delivered.
        final long end = System.currentTimeMillis() + 15_000;
        while (info.get() == null && error.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            TestSdk.idle();
        }
        assertNull(error.get());
        assertEquals("GB", info.get().getCountry());
        assertEquals("England", info.get().getRegion());
        assertEquals("London", info.get().getCity());
        assertEquals(2, TestSdk.backend().requests("geo").size());
    }

    private static String openUdid() throws InterruptedException {
        final AtomicReference<String> id = new AtomicReference<>();
        MRGSDevice.getInstance().getOpenUDID(id::set);
        // Gives up after 10 seconds and returns null, which the caller's assertNotNull then
        // reports.
        final long end = System.currentTimeMillis() + 10_000;
        while (id.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            TestSdk.idle();
        }
        return id.get();
    }
}
