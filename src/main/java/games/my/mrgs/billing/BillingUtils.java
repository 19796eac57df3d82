/*
 * Helpers for billing setup: resolve Samsung billing parameters from either typed module params or
 * a JSON config, and build a BankTransaction from a BillingProduct's stored purchase data.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class BillingUtils {

    private static final String J_ENABLE = "enable";
    private static final String J_SAMSUNG_BILLING = "SamsungBilling";
    private static final String J_SAMSUNG_BILLING_MODE = "mode";

    private BillingUtils() {
    }

    static MRGSSamsungBillingParams findSamsungParams(@NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                                                      @NonNull Map<String, JSONObject> jsonParams) {
        // Typed params win over JSON. Because containsKey is checked before get, a key mapped to
        // null returns null instead of falling back to JSON.
        if (moduleParams.containsKey(MRGSSamsungBillingParams.class)) {
            return (MRGSSamsungBillingParams) moduleParams.get(MRGSSamsungBillingParams.class);
        } else {
            return parseSamsungBilling(jsonParams.get(J_SAMSUNG_BILLING));
        }
    }

    static MRGSSamsungBillingParams parseSamsungBilling(final JSONObject jSamsung) {
        // Needs a "SamsungBilling" object with "enable" set to true. If the object is missing or
        // the flag is false, the result is null, meaning no Samsung params.
        if (jSamsung != null && jSamsung.optBoolean(J_ENABLE, false)) {
            MRGSSamsungBillingParams.OperationMode mode = readOperationMode(jSamsung.optString(J_SAMSUNG_BILLING_MODE));
            return MRGSSamsungBillingParams.init(mode);
        }
        return null;
    }

    @NonNull
    private static MRGSSamsungBillingParams.OperationMode readOperationMode(final String jsonMode) {
        // Compares against each mode's modeName case-sensitively. An empty mode, or one that
        // matches no modeName, falls through to PRODUCTION.
        if (MRGSStringUtils.isNotEmpty(jsonMode)) {
            for (MRGSSamsungBillingParams.OperationMode mode : MRGSSamsungBillingParams.OperationMode.values()) {
                if (mode.modeName.equals(jsonMode)) {
                    return mode;
                }
            }
        }

        return MRGSSamsungBillingParams.OperationMode.PRODUCTION;
    }

    public static MRGSBillingEntities.MRGSBankTransaction toTransaction(final MRGSBillingProduct billingProduct) {
        BankTransaction bankTransaction = null;

        // Only BillingProduct carries the fields read here, so any other implementation gives
        // null. Only the id and raw result are copied, leaving quantity at 1, signature null and
        // all first-purchase flags false.
        if (billingProduct instanceof BillingProduct) {
            BillingProduct product = (BillingProduct) billingProduct;
            bankTransaction = new BankTransaction();
            bankTransaction.setTransactionId(product.transactionId);
            bankTransaction.setRawPurchaseResult(product.rawPurchaseInfo);
        }

        return bankTransaction;
    }
}
