/*
 * Plugs billing into the MRGS service lifecycle. At init it marks billing as enabled for
 * diagnostics, registers itself to receive "BankCheckReceipt" upload results, installs the My
 * Games backend, and then picks the main billing backend: My Games when the "my-games"
 * substitution is configured, otherwise a backend chosen by platform, which is then connected.
 * Activity start and stop and server upload results are forwarded to the BillingWrapper singleton,
 * which turns responses into success or failure callbacks. It also adds a flag to
 * integration-check requests.
 */
package games.my.mrgs.billing;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class MRGSBillingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate, OnIntegrationInterceptor
{
    private static final String TAG = "MRGSBilling";
    /**
     * POST key added to integration-check requests to report that MRGS billing is in use.
     */
    private static final String KEY_BILLING_ENABLED = "is_using_mrgs_bank";

    @NonNull
    @Override
    public String getName()
    {
        return MRGSModules.BILLING.moduleName;
    }

    @Override
    public String getBuild()
    {
        return String.valueOf(11381);
    }

    @Override
    public String getVersion()
    {
        return "6.8.1";
    }

    @NonNull
    @Override
    public String getVersionString()
    {
        // Joins version and build, giving "6.8.1:11381".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> jsonByName)
    {
        // Resolve the billing diagnostic before marking billing as enabled in the core diagnostic.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class).billingEnabled();

        MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
        // Routes upload results for the "BankCheckReceipt" action to uploadFinished and
        // uploadFailed below.
        serviceImpl.registerTransferManagerDelegate("BankCheckReceipt", this);

        // The My Games wrapper gets its real backend before the substitution check, because that
        // check may install the My Games singleton as the main backend.
        initializeMyGamesBilling();

        BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();
        String billingSubstitution = params.getBillingSubstitution();

        // A non-empty substitution other than "my-games" leaves the main wrapper untouched; an
        // empty one installs a platform backend only when none is installed yet.
        if (MRGSStringUtils.isNotEmpty(billingSubstitution)) {
            if (billingSubstitution.equals(MRGSMyGamesBilling.BILLING_MY_GAMES)) {
                MRGSLog.d(TAG + ": Use MRGSMyGames billing as default.");
                wrapper.setBase(MRGSMyGamesBilling.getInstance());
            }
        } else if (!wrapper.isInitialised()) {
            MRGSLog.d(TAG + ": use default billing behaviour.");
            wrapper.setBase(createBillingInstance(params,
                    BillingUtils.findSamsungParams(moduleParams, jsonByName)));
            // Connection starts only on the platform path; the My Games substitution path does not
            // call startConnection here.
            wrapper.startConnection();
        } else {
            MRGSLog.d(TAG + ": already have an initialized billing: " + ((BillingWrapper) MRGSBilling.getInstance()).getBillingName());
        }

        return true;
    }

    @NonNull
    private MRGSBilling createBillingInstance(@NonNull MRGServiceParams params, MRGSSamsungBillingParams samsungParams)
    {
        // Maps each supported platform to its store backend; only Samsung receives extra params,
        // found in the module params or JSON config.
        MRGSPlatform platform = params.getPlatform();
        if (platform == MRGSPlatform.ANDROID) {
            return GoogleBilling.newInstance();
        } else if (platform == MRGSPlatform.AMAZON) {
            return AmazonBilling.newInstance();
        } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return FacebookCloudBilling.newInstance();
        } else if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiBilling.newInstance();
        } else if (platform == MRGSPlatform.SAMSUNG) {
            return SamsungBilling.newInstance(samsungParams);
        }
        // Any other platform gets a stub backend, so the wrapper always ends up with a non-null
        // base.
        return BillingStub.newInstance();
    }

    private void initializeMyGamesBilling()
    {
        // The cast relies on MRGSMyGamesBilling.getInstance always creating a
        // MyGameBillingWrapper.
        MyGameBillingWrapper wrapper = (MyGameBillingWrapper) MRGSMyGamesBilling.getInstance();
        wrapper.setBase(new MyGamesBilling());
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        ((BillingWrapper) MRGSBilling.getInstance()).onStart();
    }

    @Override
    public void onStop(@NonNull Activity activity) {
        ((BillingWrapper) MRGSBilling.getInstance()).onStop();
    }

    @Override
    public void uploadFinished(String response, MRGSMap sendData)
    {

        MRGSLog.d("MRGSBillingModule uploadFinished");
        // Responses that do not parse to a map or have no "action" key are dropped without calling
        // back into billing.
        MRGSMap dict = MRGSJson.mapWithString(response);
        if (dict == null || dict.valueForKey("action") == null) {
            return;
        }

        boolean isPaymentStatistic = false;
        // Uploads flagged PAYMENT_STAT_ONLY in their sending params are statistics only and must
        // not produce purchase callbacks.
        Object paymentStatistic = sendData.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
        if (paymentStatistic != null) {
            isPaymentStatistic = (boolean) paymentStatistic;
        }

        if (isPaymentStatistic) {
            return;
        }

        Object errorText = dict.valueForKey("errorText");
        Object sqValue = dict.valueForKey("sq");

        // A server "errorText" means validation rejected the purchase, reported as code 5 with the
        // text prefixed "[SrvAns]"; "sq" is passed along, or "" when absent.
        if (errorText != null) {
            String msg = "[SrvAns]" + errorText.toString();
            String sq = (sqValue != null) ? sqValue.toString() : "";
            ((BillingWrapper) MRGSBilling.getInstance()).requestFail(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, msg, sq, sendData);
        } else {
            // Without "errorText" the "response" value, as a string, is handed to requestSuccess
            // together with the original sent data.
            String msg = dict.valueForKey("response").toString();
            String sq = (sqValue != null) ? sqValue.toString() : "";
            ((BillingWrapper) MRGSBilling.getInstance()).requestSuccess(msg, sq, sendData);
        }
    }

    @Override
    public void uploadFailed(MRGSMap data, String error, MRGSMap responseData)
    {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + error);
        if (data == null) {
            return;
        }
        // Reads the action name from params -> GET -> action; it returns early if any level is
        // missing, so no failure callback is made.
        MRGSMap params = (MRGSMap) data.valueForKey("params");

        if (params == null) {
            return;
        }
        MRGSMap getParams = (MRGSMap) params.valueForKey("GET");
        if (getParams == null) {
            return;
        }

        String action = (String) getParams.valueForKey("action");
        MRGSPayLog.log("uploadFailed", action + " - " + error);

        // Builds a network message such as "[NetProblem] BankCheckReceipt - timeout", or "... -
        // unknown" when no error text was given.
        if (error != null){
            error = "[NetProblem] " + action + " - " + error;
        } else {
            error = "[NetProblem] " + action + " - unknown";
        }
        ((BillingWrapper) MRGSBilling.getInstance()).requestFail(MRGSBillingError.ValidationIsPending_ServerUnreachable, error, null, responseData);
    }

    @Override
    public void onIntegrationResult(@NonNull CheckIntegrationResult result)
    {
    }

    @Override
    public void onInterceptRequest(@NonNull CheckIntegrationRequest request)
    {
        // Reports MRGS billing use as 1 in every integration-check request.
        request.addPostParam(KEY_BILLING_ENABLED, 1);
    }
}
