package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Callback for a product details request; skuType is returned with the products.
 */
public interface OnProductResponseListener {

    /**
     * @param result   the result of the products details request;
     * @param products the list of {@link Product}
     */
    void onProductsResponse(@NonNull OperationResult result, String skuType, List<Product> products);
}
