/*
 * The Huawei push service counterpart of the Firebase services. onMessageReceived sets the app
 * context if missing, ensures the notification center is initialized, builds a notification from
 * the message's data map, records it as pending, and shows it; when initialization fails, the
 * message is logged and dropped. onNewToken sends and saves the token while the app is active and
 * only stores it otherwise. Any exception during token handling is caught and logged.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.Map;

public class MRGSHuaweiPushMessageService extends HmsMessageService {

    private static final String TAG = MRGSHuaweiPushMessageService.class.getSimpleName();

    private void showNotification(@NonNull Context context, Map<String, String> payload) {
        NotificationHelper.MRGSNotification notification = NotificationHelper.makeRemote(context, payload);

        if (notification != null) {
            // The id is recorded as pending before showing, the same as in the Firebase path.
            NotificationTracker.trackPending(notification.notificationId);
            notification.show();
        }
    }

    /**
     * Initializes the notification center on demand; both initialize() and the follow-up
     * isInitialized() check must succeed.
     */
    boolean isReady() {
        if (NotificationCenterImpl.isInitialized()) {
            return true;
        }
        return NotificationCenterImpl.initialize() && NotificationCenterImpl.isInitialized();
    }

    public void onMessageReceived(RemoteMessage msg) {
        MRGSLog.function();

        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(getApplicationContext());
        }

        // Reads the message's data as a string map, which makeRemote expects.
        Map<String, String> payload = msg.getDataOfMap();
        MRGSLog.d(TAG + " received new remote message");

        if (isReady()) {
            showNotification(this, payload);
        } else {
            MRGSLog.error(TAG + " received but MRGSNotifications module not ready");
        }
    }

    @Override
    public void onNewToken(String newToken) {
        // The superclass handler runs first, before any of the token logic here.
        super.onNewToken(newToken);
        MRGSLog.vp(TAG + " receive token:" + newToken);
        try {
            if (MRGService.getAppContext() == null) {
                MRGServiceImpl.setAppContext(getApplicationContext());
            }
            // While the app is inactive, the token is only stored locally and is not sent to the
            // server.
            if (MRGService.getInstance().isAppActive()) {
                NotificationHandler.sendTokenToServerAsync(newToken, NotificationDiagnostic.class);
                NotificationHandler.saveToken(newToken);
                MRGSLog.vp(TAG + String.format("Token has been refreshed: %s", newToken));
            } else {
                NotificationTokenStore.savePushToken(newToken);
                MRGSLog.d(TAG + String.format("Token has been refreshed and stored: %s", newToken));
            }
        } catch (Exception error) {
            MRGSLog.error(TAG + "Fail to refresh Firebase token", error);
        }
    }
}
