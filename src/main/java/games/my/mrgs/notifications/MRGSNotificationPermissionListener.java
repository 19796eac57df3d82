package games.my.mrgs.notifications;

/**
 * Gets the answer to a request for the permission to post notifications.
 */
public interface MRGSNotificationPermissionListener {
    void onGrandNotificationsResult(boolean isGranted);
}
