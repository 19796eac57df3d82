/*
 * Defines the contract shared by the advertising, vendor and empty id clients. getId returns an id
 * or null, getInfo fetches synchronously and may throw, and hasId reports whether an id is
 * available. INVALID_IDS lists placeholder values that callers treat as "no id".
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

public interface IdClient {

    /**
     * OpenUDID rejects both stored and freshly fetched ids that match any entry in this list.
     */
    List<String> INVALID_IDS = Arrays.asList(
            "00000000-0000-0000-0000-000000000000",
            "0000-0000"
    );

    @Nullable
    String getId();

    /**
     * Synchronous method
     * @throws Exception when something went wrong
     */
    Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError;

    boolean hasId();

    interface Info {
        @Nullable
        String getId();
        boolean isLimitAdTrackingEnabled();
    }
}
