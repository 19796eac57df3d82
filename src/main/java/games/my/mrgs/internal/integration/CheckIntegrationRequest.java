package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSRequest;

/**
 * The legacy "CheckIntegration" request. Its POST fields tell the server what to check.
 */
public final class CheckIntegrationRequest extends MRGSRequest {

    static final String ACTION = "CheckIntegration";

    CheckIntegrationRequest() {
        mGet.put("action", ACTION);
        // Sent at once, neither retried nor kept across restarts: its callbacks wait in memory,
        // and a failure reaches them.
        mSendingParams.put("SEND_NOW", true);
        mSendingParams.put("DONT_RESEND", true);
        mSendingParams.put("NOT_STORE", true);
    }

    public void addPostParam(@NonNull String key, @NonNull Object value) {
        mPost.put(key, value);
    }
}
