package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.optional.Provider;

/**
 * Reads the app secret from CoppaIml at each call, so a later setUp is seen.
 */
final class AppSecretProvider implements Provider<String> {
    @NonNull
    private final CoppaIml coppa;

    AppSecretProvider(@NonNull CoppaIml coppa) {
        this.coppa = coppa;
    }

    @Override
    public String get() {
        return coppa.getAppSecret();
    }
}
