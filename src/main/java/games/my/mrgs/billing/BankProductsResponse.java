/*
 * Result of a product query. A set error means failure, with both lists empty; otherwise the lists
 * hold the products found and the requested ids the store didn't recognize.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Either the loaded products, with the requested ids the store doesn't know, or an error.
 */
public final class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {
    private final List<MRGSBillingProduct> validItems;
    private final List<String> invalidItems;
    private final MRGSError error;

    private BankProductsResponse(List<MRGSBillingProduct> validItems, List<String> invalidItems, MRGSError error) {
        this.validItems = validItems;
        this.invalidItems = invalidItems;
        this.error = error;
    }

    @NonNull
    public static BankProductsResponse newInstance(@NonNull MRGSError error) {
        // The error response uses empty lists, so its getters return empty lists, not null.
        return new BankProductsResponse(Collections.<MRGSBillingProduct>emptyList(), Collections.<String>emptyList(), error);
    }

    @NonNull
    public static BankProductsResponse newInstance(@NonNull List<? extends MRGSBillingProduct> validItems) {
        return newInstance(validItems, Collections.<String>emptyList());
    }

    @NonNull
    public static BankProductsResponse newInstance(@NonNull List<? extends MRGSBillingProduct> validItems,
                                                   @NonNull Collection<String> invalidItems) {
        // The lists are copied on construction, so later changes to the caller's lists don't show
        // here; the getters return these copies themselves.
        return new BankProductsResponse(new ArrayList<MRGSBillingProduct>(validItems), new ArrayList<>(invalidItems), null);
    }

    @Override
    public List<MRGSBillingProduct> getValidItems() {
        return validItems;
    }

    @Override
    public List<String> getInvalidItems() {
        return invalidItems;
    }

    @Override
    public boolean isError() {
        // isError depends only on error being set, never on invalidItems, so a response whose ids
        // are all invalid still counts as a success.
        return error != null;
    }

    @Override
    public MRGSError getError() {
        return error;
    }
}
