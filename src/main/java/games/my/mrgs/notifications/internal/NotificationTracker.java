/*
 * Reports push delivery and click events. When the application has no app id yet, trackPending and
 * trackClick store the push id in shared preferences instead of sending it. Other code can then
 * read and clear those saved ids through the has, get and remove methods. With an app id set, each
 * event is queued in the transfer manager, with its action name in the GET part and the push id in
 * the POST part.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;

public class NotificationTracker {

    private static final String TAG = NotificationTracker.class.getSimpleName();
    /**
     * Only one id per event kind is kept, so a second save overwrites the first.
     */
    private static final String PENDING_NOTIFICATION_ID_KEY = "pending.notificationId";
    private static final String CLICK_NOTIFICATION_ID_KEY = "click.notificationId";
    private static final String ACTION_NAME = "action";
    private static final String ACTION_PENDING_PUSH_NOTIFICATION = "PushNotificationDidDelivered";
    private static final String ACTION_CLICK_PUSH_NOTIFICATION = "clickPushNotification";
    private static final String PUSH_ARTIKUL_ID_ACTION_NAME = "pushArtikulId";
    /**
     * Same preferences file as NotificationTokenStore; the keys do not overlap.
     */
    private static final String SHARED_PREF_NAME = "pushNotifications";

    /**
     * Returns 0 both when nothing is stored and when no context exists, so use
     * hasClickedNotification to tell a stored 0 from no value.
     */
    static long getClickedNotification() {
        return MRGService.getAppContext() != null ? preferences().getLong(CLICK_NOTIFICATION_ID_KEY, 0) : 0;
    }

    static long getPendingNotification() {
        return MRGService.getAppContext() != null ? preferences().getLong(PENDING_NOTIFICATION_ID_KEY, 0) : 0;
    }

    /**
     * False without an app context, even if a value was saved earlier.
     */
    static boolean hasClickedNotification() {
        return MRGService.getAppContext() != null && preferences().contains(CLICK_NOTIFICATION_ID_KEY);
    }

    static boolean hasPendingNotification() {
        return MRGService.getAppContext() != null && preferences().contains(PENDING_NOTIFICATION_ID_KEY);
    }

    /**
     * Dereferences the app context directly, so every caller checks it for null first.
     */
    private static SharedPreferences preferences() {
        return MRGService.getAppContext()
                .getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    static void removeClickedNotificationAction() {
        if (MRGService.getAppContext() != null) {
            preferences().edit().remove(CLICK_NOTIFICATION_ID_KEY).apply();
        }
    }

    static void removePendingNotification() {
        if (MRGService.getAppContext() != null) {
            preferences().edit().remove(PENDING_NOTIFICATION_ID_KEY).apply();
        }
    }

    private static void saveClickNotificationAction(long notificationId) {
        if (MRGService.getAppContext() != null) {
            preferences().edit().putLong(CLICK_NOTIFICATION_ID_KEY, notificationId).apply();
        }
    }

    private static void savePendingNotificationAction(long notificationId) {
        if (MRGService.getAppContext() != null) {
            preferences().edit().putLong(PENDING_NOTIFICATION_ID_KEY, notificationId).apply();
        }
    }

    /**
     * The app id decides the path. An empty or null id (TextUtils.isEmpty accepts null) saves the
     * push id locally; anything else queues a clickPushNotification request.
     */
    static void trackClick(long pushId) {
        MRGSMap request;
        if (TextUtils.isEmpty(MRGSApplication.getInstance().getAppId())) {
            MRGSLog.d(TAG + " save clickPushNotification with id: " + pushId);
            saveClickNotificationAction(pushId);
        } else {
            //Android sends click event
            request = new MRGSMap();
            request.put("GET", new MRGSMap(
                    ACTION_NAME, ACTION_CLICK_PUSH_NOTIFICATION));
            request.put("POST", new MRGSMap(PUSH_ARTIKUL_ID_ACTION_NAME, pushId));
            MRGSLog.d(TAG + " send clickPushNotification with id: " + pushId);
            MRGSTransferManager.addToSendingBuffer(request);
        }
    }

    /**
     * Same decision as trackClick, using the PushNotificationDidDelivered action and the pending
     * key.
     */
    public static void trackPending(long pushId) {
        MRGSMap request;
        if (TextUtils.isEmpty(MRGSApplication.getInstance().getAppId())) {
            MRGSLog.d(TAG + " save PushNotificationDidDelivered with id: " + pushId);
            savePendingNotificationAction(pushId);
        } else {
            //Android sends pending event
            request = new MRGSMap();
            request.put("GET", new MRGSMap(
                    ACTION_NAME, ACTION_PENDING_PUSH_NOTIFICATION));
            request.put("POST", new MRGSMap(PUSH_ARTIKUL_ID_ACTION_NAME, pushId));
            MRGSLog.d(TAG + " send PushNotificationDidDelivered with id: " + pushId);
            MRGSTransferManager.addToSendingBuffer(request);
        }

    }
}
