package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Callback delivering a purchases request result with the purchases.
 */
public interface OnPurchasesUpdatedListener {

    /**
     * @param result    the result of the purchases request;
     * @param purchases the list of {@link Purchase}.
     */
    void onPurchasesUpdated(@NonNull OperationResult result, List<Purchase> purchases);
}
