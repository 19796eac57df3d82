/*
 * Reads an integration-check response map into two flags and two strings while keeping the map
 * itself. fromMap only calls the constructor, which looks up four fixed keys with defaults, so
 * absent keys give false or an empty string.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

public final class CheckIntegrationResult {

    static final String INVALID_PAYMENTS_SETTINGS_KEY = "invalid_payments_settings";
    static final String EMPTY_PAYMENTS_SECRET_KEY = "empty_payments_secret";
    static final String INVALID_PLATFORM_KEY = "ivalid_platform";
    static final String BUNDLE_ID_KEY = "bundle_id";

    /**
     * Stands for false; any other integer counts as true.
     */
    private static final int FALSE_DEFAULT = 0;

    @NonNull
    public static CheckIntegrationResult fromMap(@NonNull MRGSMap data) {
        return new CheckIntegrationResult(data);
    }

    @NonNull
    public String getApplicationId() {
        return applicationId;
    }

    @NonNull
    public String getInvalidPaymentsSettings() {
        return invalidPaymentsSettings;
    }

    @NonNull
    public MRGSMap getOriginalResponse() {
        return originalResponse;
    }

    public boolean isEmptyPaymentsSecret() {
        return isEmptyPaymentsSecret;
    }

    public boolean isInvalidPlatform() {
        return isInvalidPlatform;
    }

    private final boolean isInvalidPlatform;
    private final boolean isEmptyPaymentsSecret;
    @NonNull
    private final String invalidPaymentsSettings;
    private final String applicationId;
    private final MRGSMap originalResponse;

    CheckIntegrationResult(@NonNull MRGSMap integrationParams) {
        // The stored value must be an Integer for the cast to work; 0 or an absent key gives
        // false, while 1 or 2 gives true.
        isInvalidPlatform = (int) integrationParams.get(INVALID_PLATFORM_KEY, FALSE_DEFAULT) != FALSE_DEFAULT;
        isEmptyPaymentsSecret = (int) integrationParams.get(EMPTY_PAYMENTS_SECRET_KEY, FALSE_DEFAULT) != FALSE_DEFAULT;
        // The value must be a String; an absent key gives an empty string.
        invalidPaymentsSettings = (String) integrationParams.get(INVALID_PAYMENTS_SETTINGS_KEY, "");
        applicationId = (String) integrationParams.get(BUNDLE_ID_KEY, "");

        // Stores the same map reference, not a copy.
        originalResponse = integrationParams;
    }

}
