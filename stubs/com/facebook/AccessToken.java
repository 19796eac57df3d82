// Stand-in for the Facebook SDK's access token.
package com.facebook;

import java.util.Date;

/**
 * The logged-in player's token. There is a current one only when the caller (a cloud game host
 * login, a test, the launcher) has set it.
 */
public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final Date expires;

    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }

    public String getToken() {
        return token;
    }
}
