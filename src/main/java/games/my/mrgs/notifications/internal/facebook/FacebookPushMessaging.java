/*
 * Supplies a push token taken from the current Facebook access token, and prepares the
 * cloud-gaming login handler. getToken reports to the callback on the calling thread. It passes
 * null when there is no usable token or when reading the token throws. initialize is synchronized
 * because it changes currentTry, a retry counter kept across calls on the same instance.
 */
package games.my.mrgs.notifications.internal.facebook;

import android.content.Context;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Facebook API wrapper
 */
public class FacebookPushMessaging implements PushMessaging {

    private static final String TAG = "FacebookPushMessaging";
    private static final int MAX_TRIES = 3;
    private static final int DEFAULT_TIMEOUT_IN_SEC = 60;

    /**
     * Counts failed init attempts. It is reset to 0 once MAX_TRIES failures are reached, so a
     * later initialize call starts counting again from the first timeout.
     */
    private int currentTry = 0;

    @Override
    public void getToken(@NonNull Consumer<String> callback) {
        MRGSLog.function();

        String token;
        try {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken == null || accessToken.isExpired()) {
                MRGSLog.vp(TAG + " getToken(), failed: " + "token is null or expired");
                callback.accept(null);
                return;
            }
            token = accessToken.getToken();

        } catch (Throwable e) {
            MRGSLog.vp(TAG + " getToken(), failed: " + e);
            callback.accept(null);
            return;
        }
        callback.accept(token);
    }

    @Override
    public synchronized void initialize(@NonNull Context context) {
        MRGSLog.function();

        // Repeats until running in the cloud; each failed try waits longer, up to MAX_TRIES.
        while (!(CloudGameLoginHandler.isRunningInCloud() || currentTry >= MAX_TRIES)) {
            try {
                // The timeout grows by 60 seconds per failed try: 60, 120 and 180 seconds for
                // tries 0, 1 and 2.
                int timeoutSec = DEFAULT_TIMEOUT_IN_SEC + currentTry * DEFAULT_TIMEOUT_IN_SEC;
                CloudGameLoginHandler.init(context, timeoutSec);
                // When init returns without an exception, control goes back to the loop condition,
                // which ends the loop once the handler reports running in the cloud.
                continue;
            } catch (FacebookException e) {
                currentTry++;
                if (!(currentTry >= MAX_TRIES)) {
                    continue;
                }
                MRGSLog.d(TAG + " initialize failed: " + e);
                currentTry = 0;
            }
            break;
        }
    }
}
