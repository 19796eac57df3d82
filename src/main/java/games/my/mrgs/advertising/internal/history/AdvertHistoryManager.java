/*
 * Keeps a per-campaign show count and last show time in shared preferences, as one JSON map under
 * a single key. saveCampaign reads the whole map, bumps one entry and writes it all back. Both
 * methods are synchronized on the singleton so two saves can't lose a count.
 */
package games.my.mrgs.advertising.internal.history;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;

/**
 * Remembers which campaigns were shown, how often and when last, across restarts. The server gets
 * it with every campaign check (see WatchHistory).
 */
public final class AdvertHistoryManager {

    private static final String PREFS_NAME = "MRGSAdvertisingHistory";
    private static final String KEY_SHOWED = "showed";
    private static final String KEY_COUNT = "count";
    private static final String KEY_LAST_SHOW = "last_show";

    private static final AdvertHistoryManager instance = new AdvertHistoryManager();

    private AdvertHistoryManager() {
    }

    @NonNull
    public static AdvertHistoryManager getInstance() {
        return instance;
    }

    /**
     * @return campaign id -> {count, last_show (MRGS.timeUnix())}; empty before the first show
     */
    @NonNull
    public synchronized MRGSMap getShowedAdverts() {
        // A null result from parsing, as when nothing was saved yet, becomes a new empty map.
        final MRGSMap showed = MRGSJson.mapWithString(prefs().getString(KEY_SHOWED, null));
        return showed != null ? showed : new MRGSMap();
    }

    public synchronized void saveCampaign(@NonNull MRGSAdvertisingCampaign campaign) {
        final MRGSMap showed = getShowedAdverts();
        final Object entry = showed.get(campaign.getId());
        // The count is read through Number because the parsed JSON decides its numeric type.
        // Example: an entry with count 2 is rewritten as count 3 with last_show set to now, while
        // a missing or non-map entry starts at 1.
        final int count = entry instanceof MRGSMap ? ((Number) ((MRGSMap) entry).get(KEY_COUNT, 0)).intValue() : 0;
        showed.put(campaign.getId(), new MRGSMap(KEY_COUNT, count + 1).addObject(KEY_LAST_SHOW, MRGS.timeUnix()));
        prefs().edit().putString(KEY_SHOWED, showed.asJsonString()).apply();
    }

    @NonNull
    private static MRGSSharedPreferences prefs() {
        return MRGSSharedPreferences.newInstance(PREFS_NAME);
    }
}
