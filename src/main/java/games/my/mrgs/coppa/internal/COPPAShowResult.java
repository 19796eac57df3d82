/*
 * Wraps one Reason as the public show result, taking the numeric code and the text description
 * from that reason's own fields, so all three getters describe the same outcome.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.coppa.MRGSCOPPAShowResult;

public class COPPAShowResult implements MRGSCOPPAShowResult {
    private final Reason reason;

    public COPPAShowResult(@NonNull Reason reason) {
        this.reason = reason;
    }

    @Override
    public int getCode() {
        return reason.code;
    }

    @NonNull
    @Override
    public String getDescription() {
        return reason.description;
    }

    @NonNull
    @Override
    public Reason getResultReason() {
        return reason;
    }
}
