package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.optional.Optional;

/**
 * Ids the SDK makes once and keeps in the user defaults.
 */
public final class MRGSIDCache {
    private static final String GDPR_HASH_KEY = "MRGSGDPRHash";

    private MRGSIDCache() {
    }

    @NonNull
    public static Optional<String> getGDPRHash() {
        return Optional.ofNullable(MRGS.getUserDefaults(GDPR_HASH_KEY, null));
    }

    /**
     * Returns the kept hash, or makes one and keeps it, so getGDPRHash returns it from now on.
     */
    @NonNull
    public static String generateGDRPHash() {
        final Optional<String> kept = getGDPRHash();
        if (kept.isPresent()) {
            return kept.get();
        }
        final String hash = MRGS.generateUniqueId();
        MRGS.setUserDefaults(GDPR_HASH_KEY, hash);
        return hash;
    }
}
