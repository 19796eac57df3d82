/*
 * Holds the parsed checkEmail answer as a list of token statuses, built once at creation in array
 * order.
 */
package games.my.mrgs.coppa.internal.data;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Result read from checkEmail's "response" array: one token status per element.
 */
public final class MRGSCheckEmailResult {

    private final List<MRGSEmailToken> tokens = new ArrayList<>();

    @NonNull
    public static MRGSCheckEmailResult from(@NonNull JSONArray array) {
        return new MRGSCheckEmailResult(array);
    }

    private MRGSCheckEmailResult(@NonNull JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject yields null for an element that isn't an object, and that null is
            // passed to MRGSEmailToken.from.
            tokens.add(MRGSEmailToken.from(array.optJSONObject(i)));
        }
    }

    @NonNull
    public List<MRGSEmailToken> getTokens() {
        // The stored list itself is returned, so callers see and can change its tokens.
        return tokens;
    }
}
