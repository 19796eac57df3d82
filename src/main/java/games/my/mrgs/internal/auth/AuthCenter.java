package games.my.mrgs.internal.auth;

import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * Holds the access token of the app's OAuth2 client credentials.
 */
public interface AuthCenter {
    AuthToken authorize() throws IOException;

    @Nullable
    String getAccessToken();

    boolean isAuthorized();

    boolean isSoonExpired();

    void reset();
}
