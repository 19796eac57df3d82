/*
 * Declares the two server calls of the email flow, each reporting a parsed JSON result or an error
 * through a callback.
 */
package games.my.mrgs.coppa.internal.api;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CoppaApi {

    void createEmail(@NonNull String email, Callback<JSONObject> callback);

    void checkEmail(@NonNull List<String> tokens, Callback<JSONArray> callback);
}
