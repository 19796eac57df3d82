/*
 * Implements IdClient for the case where no id should be reported. getId returns null and hasId
 * returns false. getInfo never throws; it returns one fixed Info whose id is null and whose
 * limit-ad-tracking flag is true.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

// Null client for noneClient cases
final class NoneIdClient implements IdClient {

    /**
     * Each client instance creates this Info once and returns the same object from every getInfo
     * call.
     */
    private final Info NONE = new Info() {
        @Nullable
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    };

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        return NONE;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public boolean hasId() {
        return false;
    }
}
