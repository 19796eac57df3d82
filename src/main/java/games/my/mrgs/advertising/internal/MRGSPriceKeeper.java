/*
 * Keeps the latest positive price and currency per ad unit in one process-wide instance, and hands
 * one of them back on request. addPrice fills the map, removePrice takes an entry out and keeps it
 * as a fallback, and finAnyPrice returns that fallback when no stored unit yields a price. Every
 * map access and backup update runs under the lock on the prices map.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSPair;

import java.util.HashMap;
import java.util.Map;

final class MRGSPriceKeeper {

    private static MRGSPriceKeeper instance = null;
    private final Map<String, MRGSPair<Double, String>> prices = new HashMap<>();

    /**
     * Stays null until a removePrice call actually removes an entry.
     */
    private MRGSPair<Double, String> backupPrice = null;

    private MRGSPriceKeeper() {
    }

    @NonNull
    public static MRGSPriceKeeper getInstance() {
        // The re-check under the class lock stops two threads from each creating an instance.
        MRGSPriceKeeper localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSPriceKeeper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MRGSPriceKeeper();
                }
            }
        }
        return localInstance;
    }

    public void addPrice(double price, @NonNull String currency, @NonNull String adUnit) {
        // Zero, negative and NaN prices are dropped, since NaN > 0.0 is false.
        if (price > 0.0) {
            synchronized (prices) {
                prices.put(adUnit, new MRGSPair<>(price, currency));
            }
        }
    }

    public MRGSPair<Double, String> finAnyPrice() {
        MRGSPair<Double, String> result = null;
        synchronized (prices) {
            if (!prices.isEmpty()) {
                String candidate = null;
                // Takes the first key containing "video", or else the first non-null key. With
                // "banner_1" and "video_2" the video unit wins, but between two non-video units
                // HashMap order decides.
                for (String adUnit : prices.keySet()) {
                    if (adUnit == null) {
                        continue;
                    }
                    if (candidate == null) candidate = adUnit;
                    if (adUnit.contains("video")) {
                        candidate = adUnit;
                        break;
                    }
                }
                // Still null only when every key is null.
                if (candidate == null) {
                    result = backupPrice;
                } else {
                    result = prices.get(candidate);
                    if (result == null) {
                        result = backupPrice;
                    }
                }
            } else {
                result = backupPrice;
            }
        }
        return result;
    }

    public void removePrice(@NonNull String adUnit) {
        synchronized (prices) {
            MRGSPair<Double, String> price = prices.remove(adUnit);
            // Removing an unknown unit leaves the previous fallback in place.
            if (price != null) {
                backupPrice = price;
            }
        }
    }
}
