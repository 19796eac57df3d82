/*
 * Starts billing on the Samsung platform with params in TEST_FAILURE mode, registers a product
 * with IapHelper and loads it. No products response arrives, only a products error whose text
 * carries domain com.samsung and code -1002, which shows that the mode from the params reaches the
 * store helper.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import games.my.mrgs.MRGSPlatform;

/**
 * The Samsung params' operation mode reaches the store: in the test failure mode its requests fail,
 * reported in the Samsung domain.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungBillingModeTest {

    @Test
    public void theTestFailureModeFailsTheStoresRequests() throws Exception {
        BillingTestKit.startActivity(MRGSPlatform.SAMSUNG,
                MRGSSamsungBillingParams.init(MRGSSamsungBillingParams.OperationMode.TEST_FAILURE));
        IapHelper.addProduct("gems", true, 0.99, "USD");
        final MRGSBilling billing = MRGSBilling.getInstance();
        final RecordingDelegate delegate = new RecordingDelegate();
        billing.setDelegate(delegate);

        BillingTestKit.loadProducts(billing, delegate, "gems", "cons");
        // Zero successful responses: in the failure mode the load has to end in
        // onReceiveProductsError instead.
        assertEquals(0, delegate.products.size());
        final String error = delegate.productErrors.get(0).getError().toString();
        assertTrue(error, error.contains("domain=com.samsung, code=-1002"));
    }
}
