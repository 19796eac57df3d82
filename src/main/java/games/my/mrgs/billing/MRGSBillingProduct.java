package games.my.mrgs.billing;

import androidx.annotation.NonNull;

/**
 * A product of the store as loaded by requestProductsInfo. Prices are the store's display text;
 * micros are millionths of the currency unit, as text.
 */
public interface MRGSBillingProduct {
    @NonNull
    String getSku();

    /**
     * The type the product was requested with: "cons", "noncons" or "subs".
     */
    @NonNull
    String getType();

    @NonNull
    String getPrice();

    @NonNull
    String getPriceMicros();

    @NonNull
    String getOriginalPrice();

    @NonNull
    String getOriginalPriceMicros();

    @NonNull
    String getTitle();

    @NonNull
    String getDescription();

    @NonNull
    String getCurrency();

    @NonNull
    String getIntroductoryPrice();

    @NonNull
    String getIntroductoryPriceMicros();

    @NonNull
    String getIntroductoryPeriod();

    @NonNull
    String getIntroductoryPriceCycles();
}
