/*
 * Gets an access token by posting the app id, secret and the client_credentials grant type as a
 * form to the host's OAuth URL, then keeps the parsed token in one field. getAccessToken,
 * isAuthorized and isSoonExpired read that field until reset clears it. Expiry checks add the
 * token's timestamp and lifetime and compare the sum with whole seconds of
 * SystemClock.elapsedRealtime, so the timestamp only makes sense if it counts seconds on that same
 * clock.
 */
package games.my.mrgs.internal.auth;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;

import java.io.IOException;

public class AuthCenterImpl implements AuthCenter {
    /**
     * Threshold in seconds for isSoonExpired; 300 seconds is five minutes.
     */
    private static final int LESS_THAN_5_MINUTES = 300;
    private static final String PARAM_CLIENT_ID = "client_id";
    private static final String PARAM_CLIENT_SECRET = "client_secret";
    private static final String PARAM_GRANT_TYPE = "grant_type";
    private static final String GRANT_TYPE_DEFAULT = "client_credentials";
    private final RestClient client = new RestClient();
    /**
     * Null until authorize succeeds, and null again after reset.
     */
    private AuthToken authToken = null;
    private final String appId;
    private final String appSecret;
    private final MRGSHost host;

    public AuthCenterImpl(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSHost host) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.host = host;
    }

    @Override
    public AuthToken authorize() throws IOException {
        MRGSMap params = new MRGSMap();
        params.put(PARAM_CLIENT_ID, appId);
        params.put(PARAM_CLIENT_SECRET, appSecret);
        params.put(PARAM_GRANT_TYPE, GRANT_TYPE_DEFAULT);

        HttpRequest.Body body = HttpRequest.Body.create(MediaType.APPLICATION_FORM, MRGS.formatForHTTP(params, null));
        HttpRequest request = new HttpRequest.Builder()
                .url(host.getOauth())
                .post(body)
                .build();

        // A transport failure here throws IOException straight to the caller, and authToken is
        // left unchanged.
        HttpResponse response = client.newCall(request).execute();
        try {
            // The field is assigned only after the token is built, so a body that fails to parse
            // keeps the previous token. The failure is rewrapped as IOException, so callers handle
            // one exception type.
            authToken = new AuthToken(response.body());
            return authToken;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }

    }

    @Override
    public String getAccessToken() {
        return authToken != null ? authToken.accessToken : null;
    }

    @Override
    public boolean isAuthorized() {
        if (authToken == null) {
            return false;
        }
        // Milliseconds are divided down to whole seconds, with the remainder dropped.
        int currentTime = (int) (SystemClock.elapsedRealtime() / 1000);
        // Example: timestamp 1000 and expireInSeconds 3600 give 0 left at second 4600, which still
        // counts as authorized; at second 4601 it is not.
        return authToken.timestamp + authToken.expireInSeconds - currentTime >= 0;
    }

    @Override
    public boolean isSoonExpired() {
        if (authToken == null) {
            return true;
        }
        int currentTime = (int) (SystemClock.elapsedRealtime() / 1000);
        // True when 300 or fewer seconds remain, including an already expired token whose
        // remainder is negative; 301 left gives false.
        return authToken.timestamp + authToken.expireInSeconds - currentTime <= LESS_THAN_5_MINUTES;
    }

    @Override
    public void reset() {
        authToken = null;
    }
}
