/*
 * Holds one pending email record, made of the address, a token and its creation time in
 * milliseconds. It round-trips through JSON under the keys email, token and timestamp, which is
 * the form CoppaStorage saves in its list.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class Email {
    private static final String J_EMAIL = "email";
    private static final String J_TOKEN = "token";
    private static final String J_TIMESTAMP = "timestamp";

    private final String email;
    private final long timestamp;
    private final String token;

    /**
     * The timestamp is taken from the clock at construction, so two records made at different
     * times differ even when their address and token are the same.
     */
    public Email(@NonNull String email, @NonNull String token) {
        this.email = email;
        this.token = token;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * getString and getLong throw JSONException when a key is missing, so a stored entry that
     * lacks any of the three fields is rejected as a whole.
     */
    public Email(@NonNull JSONObject json) throws JSONException {
        email = json.getString(J_EMAIL);
        token = json.getString(J_TOKEN);
        timestamp = json.getLong(J_TIMESTAMP);
    }

    @NonNull
    public static Email create(@NonNull String email, @NonNull String token) {
        return new Email(email, token);
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @NonNull
    public static Email from(@NonNull JSONObject json) throws JSONException {
        return new Email(json);
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(J_EMAIL, email);
        json.put(J_TOKEN, token);
        json.put(J_TIMESTAMP, timestamp);
        return json;
    }
}
