/*
 * Immutable value holder that pairs an authorization status with whether the permission prompt may
 * still be requested; toString prints both for logging.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

public class NotificationSettingsImpl implements MRGSNotificationSettings {

    private final AuthorizationStatus authorizationStatus;
    private final boolean canRequestPermission;

    /**
     * Values are stored as given; a null authorizationStatus is kept and printed as null by
     * toString.
     */
    public NotificationSettingsImpl(AuthorizationStatus authorizationStatus, boolean requestPermission) {
        this.authorizationStatus = authorizationStatus;
        this.canRequestPermission = requestPermission;
    }

    @Override
    public boolean canRequestPermission() {
        return canRequestPermission;
    }

    @Override
    public AuthorizationStatus getAuthorizationStatus() {
        return authorizationStatus;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSNotificationSettings authorization status: " + authorizationStatus + ", can request permission: " + canRequestPermission;
    }
}
