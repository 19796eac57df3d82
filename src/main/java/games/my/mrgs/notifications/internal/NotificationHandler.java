/*
 * Obtains the push token, queues it for the server and keeps an encoded copy on disk. runService
 * starts obtainTokenAndSend, which asks MRGSPushMessaging for a token on a background thread. In
 * the callback, an empty token falls back to one saved in NotificationTokenStore, and a non-empty
 * result goes to sendRegistrationToServer and then to saveToken. sendTokenToServerAsync is a
 * second entry point that skips the lookup. Both paths lock on MRGSPushNotificationHandler.class,
 * so one registration and its file write finish before another starts, and readToken reverses
 * saveToken with the same key.
 */
package games.my.mrgs.notifications.internal;

import android.os.Build;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.nio.charset.Charset;

public final class NotificationHandler {

    private static final String TAG = "[" + MRGSPushNotificationHandler.class.getSimpleName() + "] ";

    /**
     * The file lives under the pasteboard path from MRGSFileManager; readToken and saveToken must
     * use this same path.
     */
    static String getTokenPath() {
        return MRGSFileManager.getPastboardPath() + "token.dat";
    }

    private static void obtainTokenAndSend(@NonNull Class<? extends NotificationDiagnosticInfo> notificationDiagnostic) {
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                MRGSPushMessaging.getInstance().getToken(token -> {
                    // The callback may run on another thread. Locking the same class as
                    // sendTokenToServerAsync keeps registrations from interleaving.
                    synchronized (MRGSPushNotificationHandler.class) {
                        try {
                            MRGSLog.d(TAG + " obtainToken() result: " + token);
                            if (MRGSStringUtils.isEmpty(token)) {
                                // The saved token is consumed: it is cleared after use, so a later
                                // empty result from getToken will not resend it.
                                Optional<String> tokenFromSettings = NotificationTokenStore.getPushToken();
                                // getPushToken returns an Optional holding an empty string when
                                // nothing is saved, so both presence and emptiness are checked.
                                if (tokenFromSettings.isPresent() && !MRGSStringUtils.isEmpty(tokenFromSettings.get())) {
                                    token = tokenFromSettings.get();
                                    MRGSLog.d(TAG + " obtainToken() result from settings: " + token);
                                    NotificationTokenStore.clearPushToken();
                                } else {
                                    MRGSLog.d(TAG + " obtainToken() failed, cause:  token is null");
                                }
                            }
                            if (!MRGSStringUtils.isEmpty(token)) {
                                sendRegistrationToServer(token, notificationDiagnostic);
                                // The token is written to disk only after it has been queued for
                                // sending.
                                saveToken(token);
                            }
                        } catch (Throwable e) {
                            MRGSLog.d(TAG + " obtainToken() failed, cause: " + e);
                        }
                    }
                });
            } catch (Throwable e) {
                MRGSLog.d(TAG + " obtainToken() failed, cause: " + e);
            }
        });
    }

    /**
     * Returns an empty string, never null, when the file is missing or decoding yields null. The
     * key must match the one saveToken encodes with.
     */
    static String readToken() {
        byte[] data = MRGSFileManager.readFile(getTokenPath());
        if (data == null) {
            return "";
        }
        byte[] decodedData = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());

        if (decodedData == null) {
            return "";
        }
        return new String(decodedData, Charset.defaultCharset());
    }

    public static void runService(@NonNull Class<? extends NotificationDiagnosticInfo> notificationDiagnostic) {
        // Below API level 9 no token is requested and only an error is logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            MRGSLog.error(TAG + "GCM is not supported on API level < 9");
            return;
        }

        obtainTokenAndSend(notificationDiagnostic);
    }

    /**
     * Overwrites any previous token file. A null token would throw NullPointerException from
     * getBytes.
     */
    public static void saveToken(String token) {
        MRGSFileManager.writeFile(MRGS.encode(token.getBytes(), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes()),
                getTokenPath());
    }

    /**
     * Marks the diagnostic instance first, so its token flag turns true even though the request is
     * only queued, not yet delivered. The request carries action deviceToken in its GET part, and
     * the token, time zone, test-device flag and language in its POST part.
     */
    private static void sendRegistrationToServer(String token,
                                                 @NonNull Class<? extends NotificationDiagnosticInfo> notificationDiagnostic) {

        ((NotificationDiagnosticInfo) MRGSIntegrationCheck
                .getDiagnosticInfo(notificationDiagnostic))
                .sendPushTokenToServer();

        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap(
                "action", "deviceToken"));
        MRGSMap params = new MRGSMap();
        params.addObject("deviceToken", token);
        params.addObject("timeZone", MRGSDevice.getInstance().getTimeZone());
        params.addObject("testDevice", DeviceUtils.isTestDevice());
        params.addObject("language", MRGSDevice.getInstance().getLanguage());
        request.put("POST", params);
        // The request is placed in the transfer manager's buffer here rather than sent directly.
        MRGSTransferManager.addToSendingBuffer(request);
        MRGSLog.d(TAG + "Token has been sent to MRGS server");
    }

    public static void sendTokenToServerAsync(String token,
                                              @NonNull Class<? extends NotificationDiagnosticInfo> notificationDiagnostic) {
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                synchronized (MRGSPushNotificationHandler.class) {
                    sendRegistrationToServer(token, notificationDiagnostic);
                }
            } catch (Exception e) {
                // Errors are logged and swallowed; the caller gets no result.
                MRGSLog.error(TAG + "Fail to register GCM", e);
            }
        });
    }
}
