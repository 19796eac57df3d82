/*
 * Keeps the enabled flags for local and remote pushes in memory and mirrors them to user defaults;
 * the small and large notification icon names are stored there directly. Flags start enabled,
 * restoreState reloads them, and each enable or disable call writes both flags back.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;

class NotificationCenterState {

    private static final String LOCAL_PUSH_ENABLED_KEY = "MRGSLocalPushService.STATE";
    private static final String REMOTE_PUSH_ENABLED_KEY = "MRGSPushNotifications.STATE";
    private static final boolean LOCAL_PUSH_ENABLED_DEFAULT_VALUE = true;
    private static final boolean REMOTE_PUSH_ENABLED_DEFAULT_VALUE = true;
    private static final String LARGE_NOTIFICATION_ICON_KEY = "MRGSPushNotifications.LARGE_ICON";
    private static final String SMALL_NOTIFICATION_ICON_KEY = "MRGSPushNotifications.SMALL_ICON";

    private boolean isLocalPushEnabled = LOCAL_PUSH_ENABLED_DEFAULT_VALUE;
    private boolean isRemotePushEnabled = REMOTE_PUSH_ENABLED_DEFAULT_VALUE;

    // Type 2 stands for local pushes, 3 for remote pushes, any other value for both.
    private void changeNotificationType(int type, boolean isEnabled) {
        switch (type) {
            case 2:
                isLocalPushEnabled = isEnabled;
                break;
            case 3:
                isRemotePushEnabled = isEnabled;
                break;
            default:
                isLocalPushEnabled = isEnabled;
                isRemotePushEnabled = isEnabled;
                break;
        }
        // Both flags are written every time, so the stored pair always matches memory even when
        // only one of them changed.
        saveState();
    }

    private void saveState() {
        MRGS.setUserDefaults(LOCAL_PUSH_ENABLED_KEY, isLocalPushEnabled);
        MRGS.setUserDefaults(REMOTE_PUSH_ENABLED_KEY, isRemotePushEnabled);
    }

    void disableNotifications(int types) {
        changeNotificationType(types, false);
    }

    void enableNotifications(int types) {
        changeNotificationType(types, true);
    }

    /**
     * Null when no icon name has been saved.
     */
    String getLargeIcon() {
        return MRGS.getUserDefaults(LARGE_NOTIFICATION_ICON_KEY, null);
    }

    String getSmallIcon() {
        return MRGS.getUserDefaults(SMALL_NOTIFICATION_ICON_KEY, null);
    }

    boolean isNotificationsEnabled(int type) {
        switch (type) {
            case 3:
                return isRemotePushEnabled;
            case 2:
                return isLocalPushEnabled;
            default:
                // For the combined type both flags must be on: with local off and remote on, type
                // 1 gives false.
                return isLocalPushEnabled && isRemotePushEnabled;
        }
    }

    /**
     * Stored values win; the argument only sets the fallback for missing keys. With
     * resetNotificationInfo true and nothing saved, both flags become false.
     */
    void restoreState(boolean resetNotificationInfo) {
        isLocalPushEnabled = MRGS.getUserDefaults(LOCAL_PUSH_ENABLED_KEY, !resetNotificationInfo);
        isRemotePushEnabled = MRGS.getUserDefaults(REMOTE_PUSH_ENABLED_KEY, !resetNotificationInfo);
    }

    void setLargeIcon(@NonNull String name) {
        MRGS.setUserDefaults(LARGE_NOTIFICATION_ICON_KEY, name);
    }

    void setSmallIcon(@NonNull String name) {
        MRGS.setUserDefaults(SMALL_NOTIFICATION_ICON_KEY, name);
    }
}
