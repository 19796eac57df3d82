package games.my.mrgs.internal.auth;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OAuth2 token answer {"access_token": ..., "expires_in": seconds}. timestamp is the time of
 * receipt in whole seconds of SystemClock.elapsedRealtime(), the clock AuthCenterImpl checks it on.
 */
public final class AuthToken {
    final String accessToken;
    final int timestamp;
    final int expireInSeconds;

    public AuthToken(@NonNull String responseBody) throws JSONException {
        JSONObject json = new JSONObject(responseBody);
        accessToken = json.getString("access_token");
        expireInSeconds = json.getInt("expires_in");
        timestamp = (int) (SystemClock.elapsedRealtime() / 1000);
    }
}
