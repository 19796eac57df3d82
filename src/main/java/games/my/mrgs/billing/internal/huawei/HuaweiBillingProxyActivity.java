/*
 * Hosts the Huawei store purchase screen and passes its result back to the HuaweiBilling instance
 * behind MRGSBilling. launchBilling puts a StatusFix in the intent. onCreate reads it and starts
 * its resolution with request code 100. onActivityResult parses the response code and
 * PurchaseResultInfo, forwards both through onPurchasesUpdated and finishes. onSaveInstanceState
 * stores the StatusFix so a recreated activity keeps it without starting the flow again.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.HuaweiBilling;
import games.my.mrgs.billing.MRGSBilling;

@SuppressWarnings({"WeakerAccess", "unused"})
public class HuaweiBillingProxyActivity extends Activity {
    private static final String TAG = HuaweiBillingProxyActivity.class.getSimpleName();

    private static final String KEY_RESOLUTION = "resolution";

    // Request code used in onCreate and checked in onActivityResult.
    private static final int REQUEST_CODE_LAUNCH_ACTIVITY = 100;
    private static final int RESPONSE_CODE_OK = 0;

    private StatusFix resolution;

    public static void launchBilling(@NonNull Context context,
                                     @NonNull StatusFix resolution) {
        Intent intent = new Intent(context, HuaweiBillingProxyActivity.class);
        intent.putExtra(KEY_RESOLUTION, resolution);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the request started in onCreate is forwarded; any other code is
        // logged, and the activity still finishes.
        if (requestCode == REQUEST_CODE_LAUNCH_ACTIVITY) {
            final int responseCode = IapClientHelper.parseRespCodeFromIntent(data);
            // A cancelled or failed flow is only logged here; the result is still forwarded,
            // leaving HuaweiBilling to act on the response code.
            if (resultCode != Activity.RESULT_OK || responseCode != RESPONSE_CODE_OK) {
                MRGSLog.vp(TAG + " Activity finished with resultCode "
                        + resultCode + " and billing's responseCode: " + responseCode);
            }

            // The cast chain assumes MRGSBilling.getInstance() is a BillingWrapper whose base is
            // HuaweiBilling; otherwise it throws ClassCastException.
            PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            ((HuaweiBilling) ((BillingWrapper) MRGSBilling.getInstance()).getBase())
                    .onPurchasesUpdated(responseCode, purchaseResultInfo);
        } else {
            MRGSLog.vp(TAG + " Got onActivityResult with wrong requestCode: "
                    + requestCode + "; skipping...");
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means first creation. On recreation the store screen is already running
        // and its result still arrives in onActivityResult, so the flow is not started again.
        if (savedInstanceState == null) {
            MRGSLog.vp(TAG + " Launching Huawei Store billing flow");
            resolution = getIntent().getParcelableExtra(KEY_RESOLUTION);
            try {
                resolution.startResolutionForResult(this, REQUEST_CODE_LAUNCH_ACTIVITY);
            } catch (IntentSender.SendIntentException e) {
                MRGSLog.vp(TAG + " Got exception while trying to start a purchase flow: " + e);
                ((HuaweiBilling) ((BillingWrapper) MRGSBilling.getInstance()).getBase())
                        .onPurchasesUpdated(-1, null);
                finish();
            }
        } else {
            MRGSLog.vp(TAG + " Launching Play Store billing flow from savedInstanceState");
            resolution = savedInstanceState.getParcelable(KEY_RESOLUTION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the StatusFix for the recreation branch of onCreate.
        outState.putParcelable(KEY_RESOLUTION, resolution);
    }
}
