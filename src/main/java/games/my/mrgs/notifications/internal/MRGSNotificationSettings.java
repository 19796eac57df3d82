package games.my.mrgs.notifications.internal;

/**
 * Whether the app may post notifications, and whether it can still ask the user for it.
 */
public interface MRGSNotificationSettings {

    boolean canRequestPermission();

    AuthorizationStatus getAuthorizationStatus();

    enum AuthorizationStatus {
        /**
         * The user was never asked.
         */
        NOT_DETERMINED,
        AUTHORIZED,
        DENIED
    }
}
