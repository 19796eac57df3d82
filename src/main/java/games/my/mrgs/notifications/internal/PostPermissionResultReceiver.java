/*
 * Turns the answer sent by PostPermissionActivity into a boolean for a
 * MRGSNotificationPermissionListener. The Handler is bound to the main Looper, so the callback
 * always runs on the main thread. Every result, granted or not, also records in user defaults that
 * the request was shown.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.MRGSNotificationPermissionListener;

public class PostPermissionResultReceiver extends ResultReceiver {
    public static final String POST_PERMISSION_GRANTED_KEY = "mrgs_notifications_granted_key";
    public static final String PERMISSION_REQUEST_KEY = "post_notification_request_was_show";

    @NonNull
    private final MRGSNotificationPermissionListener callback;

    public PostPermissionResultReceiver(@NonNull MRGSNotificationPermissionListener callback) {
        super(new Handler(Looper.getMainLooper()));
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        boolean isGranted = false;
        // Any result code other than RESULT_OK is reported as not granted, and resultData is read
        // only for RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            isGranted = resultData.getBoolean(POST_PERMISSION_GRANTED_KEY);
        }
        MRGS.setUserDefaults(PERMISSION_REQUEST_KEY, true);
        MRGSLog.d("PostPermission result, is permission granted: " + isGranted);
        callback.onGrandNotificationsResult(isGranted);
    }
}
