/*
 * Turns one store answer to a product request into calls on HuaweiBilling. On success each
 * returned product is registered, and the requested skus missing from the answer are collected as
 * invalid. On error only the error is passed on. Each answer ends in exactly one delegate call.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProduct;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the products that the store found and reports them, with the requested skus it didn't
 * find as invalid; or reports the error of the store.
 */
final class SkuDetailsListener implements HuaweiBilling.SkuDetailsCollector.MRGSSkuDetailsListener {
    private final HuaweiBilling billing;
    private final MRGSBillingEntities.MRGSBankProductsRequest request;

    SkuDetailsListener(HuaweiBilling billing, MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.billing = billing;
        this.request = request;
    }

    @Override
    public void onSkuDetailsResponse(List<HuaweiBillingProduct> data) {
        // A sku that comes back twice is kept once here, but both products stay in data.
        final Set<String> found = new HashSet<>();
        for (HuaweiBillingProduct product : data) {
            billing.addProductInfo(product);
            found.add(product.getSku());
        }
        final List<String> invalid = new ArrayList<>();
        // Only the sku, the first of each pair, is compared. For example, requesting a and b when
        // the store returns only a marks b invalid. A requested sku listed twice and not found
        // appears twice in invalid.
        for (MRGSPair<String, String> item : request.getItems()) {
            if (!found.contains(item.first)) {
                invalid.add(item.first);
            }
        }
        // The full returned list is reported, not only the requested products.
        billing.callLoadProductsFinishedDelegate(BankProductsResponse.newInstance(data, invalid));
    }

    @Override
    public void onSkuDetailsError(MRGSError error) {
        billing.callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
    }
}
