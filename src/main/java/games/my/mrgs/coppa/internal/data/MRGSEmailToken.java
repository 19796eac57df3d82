/*
 * Holds one token's status as read from a JSON object. A missing key never throws: the token falls
 * back to an empty string, and each flag is true only when its value reads as the number 1, so a
 * missing key, 0 or 2 all give false.
 */
package games.my.mrgs.coppa.internal.data;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class MRGSEmailToken {

    private static final String J_TOKEN = "token";
    private static final String J_VALID = "isValid";

    private static final String J_PROCEEDED = "proceeded";

    private final String token;
    private final boolean isValid;
    private final boolean isProceeded;

    @NonNull
    public static MRGSEmailToken from(JSONObject jManifest) {
        return new MRGSEmailToken(jManifest);
    }

    private MRGSEmailToken(@NonNull JSONObject jSource) {
        token = jSource.optString(J_TOKEN);
        isValid = jSource.optInt(J_VALID) == 1;
        isProceeded = jSource.optInt(J_PROCEEDED) == 1;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    public boolean isProceeded() {
        return isProceeded;
    }

    public boolean isValid() {
        return isValid;
    }
}
