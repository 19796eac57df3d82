/*
 * Copies the email and token fields of a JSON object into an immutable value. A missing field
 * yields an empty string rather than an exception, which keeps both getters non-null.
 */
package games.my.mrgs.coppa.internal.data;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class MRGSSendEmailResult {

    private static final String J_EMAIL = "email";
    private static final String J_TOKEN = "token";

    private final String email;
    private final String token;

    @NonNull
    public static MRGSSendEmailResult from(@NonNull JSONObject object) {
        return new MRGSSendEmailResult(object);
    }

    private MRGSSendEmailResult(@NonNull JSONObject object) {
        email = object.optString(J_EMAIL);
        token = object.optString(J_TOKEN);
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    @NonNull
    public String getToken() {
        return token;
    }
}
