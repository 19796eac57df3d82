/*
 * Carries one COPPA flow's outcome to its listeners as a ResultReceiver. sendError packs a
 * parcelable MRGSError into a Bundle, and sendResult packs the reason's ordinal. The receiver's
 * Handler is bound to the main looper, so onReceiveResult runs on the main thread, unpacks the
 * Bundle and notifies every listener in list order.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

import java.util.List;

public class ResultHandler extends ResultReceiver {
    private static final String KEY_RESULT = "result";
    private static final String KEY_ERROR = "error";

    private final List<MRGSCOPPA.OnShowResultListener> listeners;

    public ResultHandler(@NonNull List<MRGSCOPPA.OnShowResultListener> listeners) {
        // Binding to the main looper means listeners run on the main thread no matter which thread
        // calls send.
        super(new Handler(Looper.getMainLooper()));
        this.listeners = listeners;
    }

    private void notifyError(@NonNull MRGSError error) {
        Log.d("MRGSCOPPA", "NotifyError " + error);
        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            listener.onShowFailed(error);
        }
    }

    private void notifyResult(@NonNull MRGSCOPPAShowResult.Reason reason) {
        Log.d("MRGSCOPPA", "NotifyResult " + reason.description);
        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            // Each listener gets its own COPPAShowResult instance built from the same reason.
            listener.onShowFinished(new COPPAShowResult(reason));
        }
    }

    public static void sendError(ResultReceiver handler, @NonNull MRGSError error) {
        if (handler != null) {
            Bundle data = new Bundle();
            data.putParcelable(KEY_ERROR, error);
            handler.send(Activity.RESULT_CANCELED, data);
        }
    }

    public static void sendResult(ResultReceiver handler, @NonNull MRGSCOPPAShowResult.Reason reason) {
        if (handler != null) {
            Bundle data = new Bundle();
            // Only the ordinal crosses the Bundle, and onReceiveResult turns it back into a
            // constant by indexing Reason.values().
            data.putInt(KEY_RESULT, reason.ordinal());
            handler.send(Activity.RESULT_OK, data);
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
        // A null Bundle is logged and dropped, and no listener is called.
        if (data == null) {
            Log.e("COPPA", "onReceiveResult data is null");
            return;
        }
        // The presence of the error key alone decides that the outcome is a failure; the result
        // code is not consulted.
        if (data.containsKey(KEY_ERROR)) {
            MRGSError error = data.getParcelable(KEY_ERROR);
            notifyError(error);
        } else {
            // A Bundle without the result key is reported as UNKNOWN.
            int ordinal = data.getInt(KEY_RESULT, MRGSCOPPAShowResult.Reason.UNKNOWN.ordinal());
            MRGSCOPPAShowResult.Reason reason = MRGSCOPPAShowResult.Reason.values()[ordinal];
            notifyResult(reason);
        }
    }

}
