/*
 * Drives MRGSApplication.share twice from a Robolectric activity. Empty options fail with
 * NOT_SHARED and an error text. Options with text start MRGSShareActivityProxy, which starts a
 * chooser whose wrapped intent carries the text. Feeding RESULT_OK back to the proxy gives SHARED
 * with no error.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import games.my.mrgs.internal.MRGSShareActivityProxy;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void sharingATextShowsAChooserAndReportsItsResult() {
        TestSdk.start();
        final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<MRGSShareResult> result = new AtomicReference<>();
        final AtomicReference<MRGSError> error = new AtomicReference<>();
        final MRGSApplication application = MRGSApplication.getInstance();

        application.share(game, MRGSShareOptions.newBuilder().build(), (r, e) -> {
            result.set(r);
            error.set(e);
        });
        TestSdk.idle();
        assertEquals(MRGSShareResult.Status.NOT_SHARED, result.get().getStatus());
        assertEquals("MRGSShareOptions doesn't have any data.", error.get().getErrorText());

        application.share(game, MRGSShareOptions.newBuilder().setText("Join me!").setTitle("Share").build(), (r, e) -> {
            result.set(r);
            error.set(e);
        });
        // share does not open the chooser itself but starts the proxy activity. Robolectric
        // records that start instead of launching it, so the test builds the proxy from the
        // recorded intent.
        final Intent proxyIntent = shadowOf(game).getNextStartedActivity();
        assertEquals(MRGSShareActivityProxy.class.getName(), proxyIntent.getComponent().getClassName());
        final MRGSShareActivityProxy proxy = Robolectric.buildActivity(MRGSShareActivityProxy.class, proxyIntent).setup().get();
        // The proxy starts the chooser for a result during setup, so the result can be routed back
        // to the proxy below.
        final Intent chooser = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Join me!", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // A null data intent with RESULT_OK is enough for the status to become SHARED.
        shadowOf(proxy).receiveResult(chooser, Activity.RESULT_OK, null);
        TestSdk.idle();
        assertEquals(MRGSShareResult.Status.SHARED, result.get().getStatus());
        assertNull(error.get());
    }
}
