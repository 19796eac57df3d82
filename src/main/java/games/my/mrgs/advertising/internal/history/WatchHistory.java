package games.my.mrgs.advertising.internal.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;

/**
 * The shown campaigns as the check request sends them ("watch_history").
 */
public final class WatchHistory {

    @NonNull
    private final MRGSMap showedAdverts;

    private WatchHistory(@NonNull MRGSMap showedAdverts) {
        this.showedAdverts = showedAdverts;
    }

    /**
     * @return null when nothing was shown yet, so the request goes without the field
     */
    @Nullable
    public static WatchHistory from(@NonNull MRGSMap showedAdverts) {
        return showedAdverts.isEmpty() ? null : new WatchHistory(showedAdverts);
    }

    @NonNull
    public MRGSMap toMRGSMap() {
        return new MRGSMap(showedAdverts);
    }
}
