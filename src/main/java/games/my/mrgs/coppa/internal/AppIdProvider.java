package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.optional.Provider;

/**
 * Reads the app id from CoppaIml at each call, so a later setUp is seen.
 */
final class AppIdProvider implements Provider<String> {
    @NonNull
    private final CoppaIml coppa;

    AppIdProvider(@NonNull CoppaIml coppa) {
        this.coppa = coppa;
    }

    @Override
    public String get() {
        return coppa.getAppId();
    }
}
