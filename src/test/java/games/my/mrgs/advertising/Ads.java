package games.my.mrgs.advertising;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;
import games.my.mrgs.TestSdk;
import games.my.mrgs.metrics.MetricsCenter;

/**
 * Test helper: a load delegate that counts its callbacks, and waiting while the main looper runs.
 */
final class Ads implements MRGSAdvert.LoadDelegate, MRGSAdvert.ShowDelegate {
    volatile int loaded;
    volatile int errors;
    volatile Boolean finishedSkipped;

    static Ads of(MRGSAdvert advert) {
        final Ads ads = new Ads();
        advert.setLoadDelegate(ads);
        advert.setShowDelegate(ads);
        return ads;
    }

    @Override
    public void onAdvertisingLoaded() {
        loaded++;
    }

    @Override
    public void onAdvertisingLoadingError() {
        errors++;
    }

    @Override
    public void onAdvertisingFinished(boolean skipped) {
        finishedSkipped = skipped;
    }

    /** Sends the stored metrics and tells whether the backend got this one. */
    static boolean metricSent(int metricId, int campaignId) {
        MetricsCenter.getInstance().flush();
        for (Backend.Request request : TestSdk.backend().requests("event_metrics_add")) {
            for (Object metric : (List<?>) request.post) {
                if (((Map<?, ?>) metric).get("metricId").equals(metricId) && ((Map<?, ?>) metric).get("objectId").equals(campaignId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The dialog's window gets the focus, as on screen. */
    static void focus(Dialog dialog) {
        final ShadowViewRootImpl root = Shadow.extract(dialog.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(true);
        TestSdk.idle();
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    static void until(String what, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            TestSdk.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting: " + what, condition.getAsBoolean());
    }
}
