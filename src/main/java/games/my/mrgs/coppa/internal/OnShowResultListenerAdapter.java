/*
 * Adapts the single-method show callback to the two-method listener: failures arrive as (null,
 * error) and finished results as (result, null), so the callback tells them apart by which
 * argument is null. With a null callback, both methods do nothing.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

class OnShowResultListenerAdapter implements MRGSCOPPA.OnShowResultListener {
    private final MRGSCOPPA.OnShowResultCallback callback;

    OnShowResultListenerAdapter(MRGSCOPPA.OnShowResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onShowFailed(@NonNull MRGSError error) {
        if (callback != null) {
            callback.onShowResult(null, error);
        }
    }

    @Override
    public void onShowFinished(@NonNull MRGSCOPPAShowResult result) {
        if (callback != null) {
            callback.onShowResult(result, null);
        }
    }
}
