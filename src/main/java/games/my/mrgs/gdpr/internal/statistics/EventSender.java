/*
 * Posts one Event to the GDPR host on a background thread and reports the outcome to a callback on
 * the UI thread. The request is attempted only when reachability is positive. It counts as sent
 * only on response code 200, and any throwable counts as a failure. The callback, if it is not
 * null, gets exactly one true or false for each call.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Map;

final class EventSender {

    private static final String TAG = "MRGSGDPR.EventSender";

    /**
     * Moves the result to the UI thread so callers can update state there; a null callback is
     * skipped.
     */
    private void onServerResponse(boolean isSent, final Consumer<Boolean> callback) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.accept(isSent);
                }
            }
        });
    }

    void sendEvent(@NonNull final Event event, final Consumer<Boolean> callback) {

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                boolean isSent = false;
                int reachability = MRGSDevice.getInstance().getReachability();
                // A reachability of 0 or below skips the request entirely and reports false.
                if (reachability > 0) {
                    try {
                        MRGService service = MRGService.getInstance();
                        // GET params go into the URL query; POST params and headers are added one
                        // by one below. Each key and value must be a String or the casts throw,
                        // which the catch turns into false.
                        String params = MRGS.formatForHTTP(event.getGetParams(), null);
                        MRGSRestClient restClient = new MRGSRestClient(((MRGServiceImpl) service).getHost().getGDPR() + "?" + params);
                        for (Map.Entry<Object, Object> entry : event.getPostParams().entrySet()) {
                            restClient.AddParam((String) entry.getKey(), (String) entry.getValue());
                        }
                        for (Map.Entry<Object, Object> entry : event.getHeaderParams().entrySet()) {
                            restClient.AddHeader((String) entry.getKey(), (String) entry.getValue());
                        }
                        restClient.Execute(MRGSRestClient.RequestMethod.POST);
                        // Only exactly 200 counts as sent; for example, 201 or 204 reports false.
                        if (restClient.getResponseCode() == 200) {
                            isSent = true;
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "Could not send event, cause: " + t);
                    }
                }

                onServerResponse(isSent, callback);
            }
        });
    }
}
