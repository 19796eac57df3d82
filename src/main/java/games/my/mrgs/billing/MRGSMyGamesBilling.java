/*
 * Defines the separate singleton for the My Games billing backend, which shares the MRGSBilling
 * API. getInstance lazily creates a MyGameBillingWrapper, which the billing module fills with the
 * real backend and may also install as the main MRGSBilling backend.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

public abstract class MRGSMyGamesBilling extends MRGSBilling {
    static final String TAG = "MRGSMyGamesBilling";
    /**
     * Value of the billing substitution parameter that makes the module use this backend as the
     * default billing.
     */
    public static final String BILLING_MY_GAMES = "my-games";

    private static volatile MRGSMyGamesBilling instance;

    @NonNull
    public static MRGSMyGamesBilling getInstance()
    {
        MRGSMyGamesBilling localInstance = instance;

        if (localInstance == null) {
            synchronized (MRGSMyGamesBilling.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // Same double-checked locking as MRGSBilling; the module casts the result to
                    // MyGameBillingWrapper, so this type must stay.
                    instance = localInstance = new MyGameBillingWrapper();
                }
            }
        }

        return localInstance;
    }
}
