/*
 * Immutable share outcome: a required status and an optional chosen target. Both are set in the
 * constructor and returned unchanged by the getters.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSShareResult;

public final class ShareResultImpl implements MRGSShareResult {

    @NonNull
    private final Status status;
    /**
     * May be null; getChosenTarget returns it as is.
     */
    private final String chosenTarget;

    public ShareResultImpl(@NonNull Status status, String chosenTarget) {
        this.status = status;
        this.chosenTarget = chosenTarget;
    }

    @Nullable
    @Override
    public String getChosenTarget() {
        return chosenTarget;
    }

    @NonNull
    @Override
    public Status getStatus() {
        return status;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSShareResult{" +
                "status=" + status +
                ", chosenTarget='" + chosenTarget + '\'' +
                '}';
    }
}
