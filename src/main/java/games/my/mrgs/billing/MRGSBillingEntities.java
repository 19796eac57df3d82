/*
 * Holds the value types exchanged with a billing backend: read-only views of purchase results,
 * transactions and product lookups, plus two request builders. MRGSBankProductsRequest gathers
 * product ids, each paired with an optional developer payload, for requestProductsInfo.
 * MRGSBankPurchaseRequest describes one buyItem call, keeping its quantity at one or more and
 * holding the optional payload and previous subscription id in Optional wrappers.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MRGSBillingEntities {
    /**
     * Only a namespace for nested types; it cannot be instantiated.
     */
    private MRGSBillingEntities() {}

    public interface MRGSBankPurchaseResult {
        MRGSBillingProduct getPurchaseItem();

        @NonNull
        String getProductId();

        @NonNull
        String getDeveloperPayload();

        MRGSBankTransaction getTransaction();

        boolean isError();

        MRGSError getError();
    }

    public interface MRGSBankTransaction {
        String getTransactionId();

        String getRawPurchaseResult();

        String getSignature();

        boolean isFirstForApplication();

        boolean isFirstForDevice();

        boolean isFirstForUser();
        int getQuantity();
    }

    public interface MRGSBankProductsResponse {

        List<MRGSBillingProduct> getValidItems();

        List<String> getInvalidItems();

        boolean isError();

        MRGSError getError();
    }

    public static class MRGSBankProductsRequest {
        /**
         * A HashSet of (productId, payload) pairs, so adding a pair that MRGSPair's equals treats
         * as already present stores it only once.
         */
        private final Set<MRGSPair<String, String>> items = new HashSet<>();

        public MRGSBankProductsRequest() {}

        public MRGSBankProductsRequest(String productId, String developerPayload) {
            add(productId, developerPayload);
        }

        public void add(String productId, @Nullable String developerPayload) {
            // Wraps the single id in a one-element list so both add overloads share the same loop.
            add(Collections.singletonList(productId), developerPayload);
        }

        public void add(Collection<String> productIds, @Nullable String developerPayload) {
            // Every id in the collection is paired with the same payload; an empty collection adds
            // nothing.
            for (String productId : productIds) {
                items.add(new MRGSPair<>(productId, developerPayload));
            }
        }

        /**
         * Returns the live set, so changes made by the caller change this request.
         */
        public Set<MRGSPair<String, String>> getItems() {
            return items;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

    public static class MRGSBankPurchaseRequest
    {
        /**
         * Used whenever no quantity, or a quantity of zero or less, is given.
         */
        private static final int DEFAULT_QUANTITY = 1;

        private final String productId;
        private final Optional<String> developerPayload;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        /**
         * Starts empty so getOldSubscriptionId returns null until setOldSubscriptionId is called.
         */
        private Optional<String> oldSubscriptionId = Optional.empty();
        private int quantity;

        public MRGSBankPurchaseRequest(String productId) {
            this.productId = productId;
            this.developerPayload = Optional.empty();
            // With no payload argument the payload stays empty, so hasDeveloperPayload returns
            // false.
            this.quantity = DEFAULT_QUANTITY;
        }

        public MRGSBankPurchaseRequest(String productId, @Nullable String developerPayload) {
            this.productId = productId;
            // A payload argument is wrapped even when it is passed as null; how a null behaves
            // inside this Optional depends on that Optional class.
            this.developerPayload = Optional.of(developerPayload);
            this.quantity = DEFAULT_QUANTITY;
        }

        public MRGSBankPurchaseRequest(String productId, @Nullable String developerPayload, int quantity) {
            this.productId = productId;
            this.developerPayload = Optional.of(developerPayload);
            // Non-positive quantities fall back to the default: 0 or -3 become 1, while 5 stays 5.
            this.quantity = (quantity <= 0) ? DEFAULT_QUANTITY : quantity;
        }

        public Optional<String> getDeveloperPayload() {
            return developerPayload;
        }

        public String getObfuscatedAccountId()
        {
            return obfuscatedAccountId;
        }

        public String getObfuscatedProfileId()
        {
            return obfuscatedProfileId;
        }

        @Nullable
        public String getOldSubscriptionId()
        {
            // Unwraps to null when no previous subscription id was set.
            return oldSubscriptionId.orElse(null);
        }

        public String getProductId()
        {
            return productId;
        }

        public int getQuantity()
        {
            return quantity;
        }

        public boolean hasDeveloperPayload() {
            return developerPayload.isPresent();
        }

        public void setObfuscatedAccountId(String accountId)
        {
            this.obfuscatedAccountId = accountId;
        }

        public void setObfuscatedProfileId(String profileId)
        {
            this.obfuscatedProfileId = profileId;
        }

        public void setOldSubscriptionId(String oldSubscriptionId)
        {
            this.oldSubscriptionId = Optional.of(oldSubscriptionId);
        }

        public void setQuantity(int quantity)
        {
            // Same clamping rule as the three-argument constructor, so quantity is never below 1.
            if (quantity <= 0) {
                this.quantity = DEFAULT_QUANTITY;
            } else {
                this.quantity = quantity;
            }
        }
    }
}
