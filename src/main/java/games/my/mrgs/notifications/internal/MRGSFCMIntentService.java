/*
 * A Firebase messaging service that turns incoming data messages into displayed notifications. For
 * each message it sets the app context if none exists, makes sure the notification center is
 * initialized, builds a notification from the data map, records its id as pending, and shows it.
 * If initialization fails, the message is logged and dropped.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.Map;

public class MRGSFCMIntentService extends FirebaseMessagingService {

    private static final String TAG = MRGSFCMIntentService.class.getSimpleName();

    private void showNotification(@NonNull Context context, Map<String, String> payload) {
        NotificationHelper.MRGSNotification notification = NotificationHelper.makeRemote(context, payload);
        if (notification != null) {
            // The id is recorded as pending before the notification is shown. makeRemote may
            // return null, in which case nothing is tracked or shown.
            NotificationTracker.trackPending(notification.notificationId);
            notification.show();
        }
    }

    /**
     * Initializes the notification center on demand. A message is handled only if initialization
     * succeeds and the center then reports itself initialized.
     */
    boolean isReady() {
        if (NotificationCenterImpl.isInitialized()) {
            return true;
        }
        return NotificationCenterImpl.initialize() && NotificationCenterImpl.isInitialized();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
    {
        MRGSLog.d("FirebaseIntentService.onMessageReceived");

        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(getApplicationContext());
        }

        Map<String, String> payload = remoteMessage.getData();
        MRGSLog.d(TAG + " received new remote message");

        if(isReady()) {
            showNotification(this, payload);
        } else {
            MRGSLog.error(TAG + " received but MRGSNotifications module not ready");
        }
    }
}
