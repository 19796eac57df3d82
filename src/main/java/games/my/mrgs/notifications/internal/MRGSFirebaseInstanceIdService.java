/*
 * Handles Firebase token refresh. When the app is active, the token is sent to the server
 * asynchronously and saved through NotificationHandler. Otherwise it is only stored in
 * NotificationTokenStore. Any exception is caught and logged, so it does not escape the service
 * callback.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;

public class MRGSFirebaseInstanceIdService extends FirebaseMessagingService
{
    private static final String TAG = "[" + MRGSFirebaseInstanceIdService.class.getSimpleName() + "] ";

    @Override
    public void onNewToken(@NonNull String token)
    {
        MRGSLog.d(TAG + "onTokenRefresh()");
        try {
            // Sets the app context only when none has been set yet.
            if (MRGService.getAppContext() == null) {
                MRGServiceImpl.setAppContext(getApplicationContext());
            }
            if(MRGService.getInstance().isAppActive()) {
                NotificationHandler.sendTokenToServerAsync(token, NotificationDiagnostic.class);
                NotificationHandler.saveToken(token);
                MRGSLog.d(TAG + " Firebase Token has been refreshed: " + token);
            } else {
                // While the app is inactive, the token is only stored locally; the server send is
                // skipped.
                NotificationTokenStore.savePushToken(token);
                MRGSLog.d(TAG + " Firebase Token has been refreshed and stored: " + token);
            }
        } catch (Exception error) {
            MRGSLog.error(TAG + "Fail to refresh Firebase token", error);
        }
    }
}
