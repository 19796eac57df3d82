/*
 * Keeps the GDPR agreement version and GDPR time in the "mrgsgdpr" preferences and caches each
 * value in memory after its first read. Remote config updates flow in through onConfigUpdated,
 * which always stores the new time but stores the new version only when it is not lower than the
 * current one. On a first start where the user had accepted an agreement before, the config
 * version is recorded as agreed without asking again. Reads are lazy, so a getter called before
 * any update returns the stored value or its default.
 */
package games.my.mrgs.gdpr.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.utils.optional.Optional;

public class VersionHandler implements MRGSRemoteConfig.OnUpdateConfigListener {

    private static final String PREFS_NAME = "mrgsgdpr";
    private static final String VERSION_KEY = "ServerVersion";
    private static final String TIME_KEY = "ServerTime";

    public static final int CURRENT_AGREEMENT_TIME = 0;
    /**
     * Version returned when no version has been stored yet.
     */
    public static final int CURRENT_AGREEMENT_DEFAULT_VERSION = 1591736400;

    private final Context context;

    /**
     * Both caches stay empty until the first getter call; after that the getter never reads
     * preferences again, so later writes reach the getter only through the save methods.
     */
    private Optional<Integer> optionalAgreementVersion = Optional.empty();
    private Optional<Integer> optionalAgreementTime = Optional.empty();

    public VersionHandler(Context context) {
        this.context = context;
    }

    private int loadAgreementTime() {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing time reads as 0.
        int serverTime = preferences.getInt(TIME_KEY, 0);
        MRGSLog.vp("GDPRVersionHandler loadAgreementTime: " + serverTime);
        return serverTime;
    }

    private int loadAgreementVersion() {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int serverVersion = preferences.getInt(VERSION_KEY, CURRENT_AGREEMENT_DEFAULT_VERSION);
        MRGSLog.vp("GDPRVersionHandler loadAgreementVersion: " + serverVersion);
        return serverVersion;
    }

    public int getAgreementVersion() {
        if (!optionalAgreementVersion.isPresent()) {
            optionalAgreementVersion = Optional.of(loadAgreementVersion());
        }
        return optionalAgreementVersion.get();
    }

    int getGDPRTime() {
        if (!optionalAgreementTime.isPresent()) {
            optionalAgreementTime = Optional.of(loadAgreementTime());
        }
        return optionalAgreementTime.get();
    }

    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        MRGSLog.vp("GDPRVersionHandler, gdpr time: " + config.getGdprDate());
        saveGDPRTime(config.getGdprDate());

        MRGSLog.vp("GDPRVersionHandler, gdpr version: " + config.getGdprVersion());
        // Keeps the version from going backwards: with 5 stored, a config version of 4 is ignored,
        // while 5 or 6 is saved and cached.
        if (config.getGdprVersion() >= getAgreementVersion()) {
            saveNewAgreementVersion(config.getGdprVersion());
        }

        // The cast requires the MRGSGDPR instance to be an MRGSGDPRImpl; any other type throws
        // ClassCastException here.
        MRGSGDPRImpl gdprManager = (MRGSGDPRImpl) MRGSGDPR.getInstance();
        // Auto-accepts only on a first start by a user who accepted earlier. Clearing the
        // first-start flag stops later config updates from auto-accepting again.
        if (gdprManager.isFirstStart() && gdprManager.hasUserAcceptedAgreementAtLeastOnce(context)) {
            int newVersion = config.getGdprVersion();
            MRGSLog.vp("GDPRVersionHandler first run, auto accept new version: " + newVersion);
            gdprManager.saveAgreedVersion(context, newVersion);
            gdprManager.setFirstStart(false);
        }
    }

    void saveGDPRTime(int newAgreementTime) {
        MRGSLog.vp("GDPRVersionHandler newAgreementTime: " + newAgreementTime);
        // Refreshes the cache only when it was already loaded. If it was not, the next getGDPRTime
        // reads the value written below, because apply updates the in-memory preferences at once.
        if (optionalAgreementTime.isPresent()) {
            optionalAgreementTime = Optional.of(newAgreementTime);
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(TIME_KEY, newAgreementTime);
        editor.apply();
    }

    void saveNewAgreementVersion(int newAgreementVersion) {
        MRGSLog.vp("GDPRVersionHandler newAgreementVersion: " + newAgreementVersion);
        // Unlike the time, the version cache is always overwritten, so getAgreementVersion returns
        // this value without reading preferences.
        optionalAgreementVersion = Optional.of(newAgreementVersion);
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(VERSION_KEY, newAgreementVersion);
        editor.apply();
    }
}
