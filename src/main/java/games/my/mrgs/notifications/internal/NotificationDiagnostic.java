/*
 * Collects integration status for notifications: whether initialization ran, whether a push token
 * was queued for the server, and whether a server certificate check reported a key.
 * getIntegrationResult formats these values, and getRecommendations turns the certificate state
 * into advice text.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

public final class NotificationDiagnostic extends NotificationDiagnosticInfo {

    private static final String TAG = "MRGSNotifications";
    private static final String J_EMPTY_CERTIFICATE = "empty_notifications_certificate";
    private static final int FALSE_DEFAULT = 0;

    private boolean isInitialized;
    private boolean isPushTokenSentToServer;
    /**
     * Three states: null until onIntegrationResult runs, then true or false.
     */
    private Boolean hasNotificationCertificate;

    /**
     * Private, so no other class can create instances with new.
     */
    private NotificationDiagnostic() {
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        String isStatusOk;

        if (hasNotificationCertificate != null) {
            isStatusOk = Boolean.toString(hasNotificationCertificate);
        } else {
            isStatusOk = "unknown";
        }

        return "MRGSNotifications{\n\tisEnabled: true\n\tisInitialized: " + isInitialized
                + "\n\tisPushTokenSentToServer: " + isPushTokenSentToServer
                + "\n\tisCertificateUpToDate: " + isStatusOk + "\n}";
    }

    @NonNull
    @Override
    public String getRecommendations() {

        // Null means the check never completed, false means the server reported the key as empty,
        // and true yields an empty string.
        if (hasNotificationCertificate == null) {
            return TAG + ": Couldn't validate certificate. Make sure you have a stable internet connection and try aging.\n";
        } else if (!hasNotificationCertificate) {
            return TAG + ": Push notification server key was not added to https://console.example." +
                    " We can't send push notifications without it." +
                    " Please add a valid push notification server key in app settings at https://console.example." +
                    " Learn more: https://console.example/Doc/ru/notification/add-keys/#android\n";
        } else {
            return "";
        }
    }

    @Override
    public void initialized() {
        isInitialized = true;
    }

    void onIntegrationResult(@NonNull MRGSMap certificateResult) {
        // A missing entry defaults to 0 and counts as having a certificate; any other integer,
        // such as 1, sets false.
        hasNotificationCertificate = ((Integer) certificateResult.get(J_EMPTY_CERTIFICATE, FALSE_DEFAULT)) == FALSE_DEFAULT;
    }

    @Override
    public void sendPushTokenToServer() {
        isPushTokenSentToServer = true;
    }
}
