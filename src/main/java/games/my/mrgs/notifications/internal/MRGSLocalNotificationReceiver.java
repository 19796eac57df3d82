/*
 * A broadcast receiver that displays scheduled local notifications. It sets the app context if
 * missing, ensures the notification center is initialized, builds a notification from the intent,
 * and shows it. Unlike the remote path, it records nothing as pending. If initialization fails,
 * the broadcast is logged and dropped.
 */
package games.my.mrgs.notifications.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;

public class MRGSLocalNotificationReceiver extends BroadcastReceiver
{
    /**
     * Initializes the notification center lazily when the receiver runs before the center has been
     * set up.
     */
    boolean isReady() {
        if (NotificationCenterImpl.isInitialized()) {
            return true;
        }
        return NotificationCenterImpl.initialize() && NotificationCenterImpl.isInitialized();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        MRGSLog.d("MRGSLocalNotificationReceiver onReceive");
        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(context);
        }
        if (isReady()) {
            NotificationHelper.MRGSNotification notification = NotificationHelper.makeLocal(context, intent);
            // makeLocal may return null, in which case nothing is shown.
            if (notification != null) {
                notification.show();
            }
        } else {
            MRGSLog.error("MRGSLocalNotificationReceiver a local push was received, but MRGSNotifications module not ready");
        }
    }
}
