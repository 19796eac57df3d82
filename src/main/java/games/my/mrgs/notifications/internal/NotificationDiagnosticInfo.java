package games.my.mrgs.notifications.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * What the notification center reports to the integration check.
 */
public abstract class NotificationDiagnosticInfo extends DiagnosticInfo {

    /**
     * The notification center has started.
     */
    public abstract void initialized();

    /**
     * The push token was handed to the server.
     */
    public abstract void sendPushTokenToServer();
}
