/*
 * Lists the store platforms, each pairing a platform name with a billing name; from() maps either
 * name back to its constant.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

public enum MRGSPlatform {
    AMAZON("Amazon", "amazon"),
    ANDROID("Android", "google"),
    HUAWEI("Huawei", "huawei"),
    SAMSUNG("Samsung", "samsung"),
    FACEBOOK_CLOUD("FacebookCloud", "facebook-cloud"),
    RSTORE("RStore", "rstore"),
    ;

    public final String platformName;
    public final String billingName;


    MRGSPlatform(String platformName, String billingName) {
        this.platformName = platformName;
        this.billingName = billingName;
    }

    /**
     * Matches case-sensitively against both names and returns the first hit, so "google" yields
     * ANDROID while "android" throws.
     */
    @NonNull
    public static MRGSPlatform from(@NonNull String name) throws IllegalArgumentException {
        for (MRGSPlatform platform : values()) {
            if (platform.platformName.equals(name) || platform.billingName.equals(name)) {
                return platform;
            }
        }
        throw new IllegalArgumentException("Unknown platform/billing name: " + name);
    }
}
