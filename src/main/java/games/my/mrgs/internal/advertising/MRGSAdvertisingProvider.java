package games.my.mrgs.internal.advertising;

import androidx.annotation.NonNull;

/**
 * A module that hears about ads loaded and opened.
 */
public interface MRGSAdvertisingProvider {
    void onAdLoaded(double price, @NonNull String currency, @NonNull String adUnit);

    void onAdOpen(@NonNull String adUnit);
}
