/*
 * Builds a snapshot of the remote configuration from a JSON object. Every key is read with an opt
 * accessor, so a missing or mistyped key falls back to a default instead of throwing. The nested
 * showcase and ironsource objects are parsed into their own config types when present. The whole
 * input is also kept as text, which RemoteConfigStorage writes and later turns back into a config
 * through from.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class MRGSConfig {
    // JSON fields
    private static final String J_BUNDLE_ID = "bundleId";
    private static final String J_EXTERN_ID = "externId";
    private static final String J_GDPR_DATE = "gdprDate";
    private static final String J_GDPR_VERSION = "gdprVersion";
    private static final String J_MY_GAMES_LOCALE = "mygamesLocale";
    private static final String J_PLATFORM_NUM = "platformNum";
    private static final String J_PLATFORM_TITLE = "platformTitle";
    private static final String J_TEST_PROJECT = "testProject";
    private static final String J_SHOWCASE = "showcase";
    private static final String J_AF_AD_REVENUE_REPORTING_ENABLED = "afAdRevenueReportingEnabled";
    private static final String J_IRON_SOURCE = "ironsource";

    // default gdpr info
    static final int DEFAULT_GDPR_DATE = 1591736400;
    /**
     * When gdprVersion is absent it takes the same default number as gdprDate.
     */
    static final int DEFAULT_GDPR_VERSION = DEFAULT_GDPR_DATE;

    private final String bundleId;
    private final String externId;
    private final int gdprDate;
    private final int gdprVersion;
    private final boolean shouldUseLocaleForMyGames;
    private final int platformNum;
    private final String platformTitle;
    private final boolean isTestProject;
    private final boolean isAfAdRevenueReportingEnabled;
    /**
     * Holds the input JSON rendered back to text, including keys that no field maps. Because
     * storage saves this string, unmapped keys survive a write and read round trip.
     */
    @NonNull
    private final String originalJson;
    /**
     * Null when the showcase key is absent or is not a JSON object.
     */
    @Nullable
    private final ShowcaseConfig showcaseConfig;

    /**
     * Null when the ironsource key is absent or is not a JSON object.
     */
    @Nullable
    private final IronSourceConfig ironSourceConfig;

    private MRGSConfig(@NonNull final JSONObject configJson) {
        bundleId = configJson.optString(J_BUNDLE_ID);
        externId = configJson.optString(J_EXTERN_ID);
        // A missing gdprDate, or one that cannot be read as a number, yields DEFAULT_GDPR_DATE.
        gdprDate = configJson.optInt(J_GDPR_DATE, DEFAULT_GDPR_DATE);
        gdprVersion = configJson.optInt(J_GDPR_VERSION, DEFAULT_GDPR_VERSION);
        // Only the integer 1 turns this on; a missing key defaults to 0.
        shouldUseLocaleForMyGames = configJson.optInt(J_MY_GAMES_LOCALE, 0) == 1;
        // A missing platformNum reads as 0, and a missing platformTitle on the next line reads as
        // an empty string.
        platformNum = configJson.optInt(J_PLATFORM_NUM);
        platformTitle = configJson.optString(J_PLATFORM_TITLE);
        // optBoolean accepts true or the string "true"; a missing key gives false, as it does for
        // the ad revenue flag below.
        isTestProject = configJson.optBoolean(J_TEST_PROJECT);
        isAfAdRevenueReportingEnabled = configJson.optBoolean(J_AF_AD_REVENUE_REPORTING_ENABLED);
        JSONObject showcaseConfigJSON = configJson.optJSONObject(J_SHOWCASE);
        showcaseConfig = showcaseConfigJSON != null ? ShowcaseConfig.from(showcaseConfigJSON) : null;
        JSONObject ironSourceConfigJson = configJson.optJSONObject(J_IRON_SOURCE);
        ironSourceConfig = ironSourceConfigJson != null ? IronSourceConfig.from(ironSourceConfigJson) : null;
        originalJson = configJson.toString();
    }

    @NonNull
    static MRGSConfig from(@NonNull final JSONObject configJson) {
        return new MRGSConfig(configJson);
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getExternId() {
        return externId;
    }

    public int getGdprDate() {
        return gdprDate;
    }

    public int getGdprVersion() {
        return gdprVersion;
    }

    public boolean shouldUseLocaleForMyGames() {
        return shouldUseLocaleForMyGames;
    }

    public int getPlatformNum() {
        return platformNum;
    }

    public String getPlatformTitle() {
        return platformTitle;
    }

    public boolean isTestProject() {
        return isTestProject;
    }

    public boolean isAfAdRevenueReportingEnabled() {
        return isAfAdRevenueReportingEnabled;
    }

    @Nullable
    public ShowcaseConfig getShowcaseConfig() {
        return showcaseConfig;
    }

    @Nullable
    public IronSourceConfig getIronSourceConfig() {
        return ironSourceConfig;
    }

    @NonNull
    public String getOriginalJson() {
        return originalJson;
    }

    @NonNull
    @Override
    public String toString() {
        // Includes originalJson in full, so the output repeats every value once more.
        return "MRGSConfig{" +
                "bundleId='" + bundleId + '\'' +
                ", externId='" + externId + '\'' +
                ", gdprDate=" + gdprDate +
                ", gdprVersion=" + gdprVersion +
                ", shouldUseLocaleForMyGames=" + shouldUseLocaleForMyGames +
                ", platformNum=" + platformNum +
                ", platformTitle='" + platformTitle + '\'' +
                ", isTestProject=" + isTestProject +
                ", afAdRevenueReportingEnabled=" + isAfAdRevenueReportingEnabled +
                ", originalJson='" + originalJson + '\'' +
                ", showcaseConfig=" + showcaseConfig +
                ", ironSourceConfig=" + ironSourceConfig +
                '}';
    }
}
