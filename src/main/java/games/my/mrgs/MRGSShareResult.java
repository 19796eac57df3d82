/*
 * Reports whether sharing happened and which target the user chose.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

public interface MRGSShareResult {

    enum Status {
        UNKNOWN,
        SHARED,
        NOT_SHARED,
    }

    @NonNull Status getStatus();

    String getChosenTarget();
}
