/*
 * Asks the user for the POST_NOTIFICATIONS runtime permission and reports the answer through a
 * PostPermissionResultReceiver carried in the launch Intent. start packs the receiver into the
 * extras. onCreate reads it back, from the saved state after recreation, and requests the
 * permission. onRequestPermissionsResult then sends the granted flag and finishes the activity.
 * The two boolean fields are only logged in onStop.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import games.my.mrgs.MRGSLog;

public class PostPermissionActivity extends Activity {  // NOSONAR
    public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    private static final String POST_RESULT_RECEIVER_KEY = "post_notifications_result_receiver";
    /**
     * This request code is matched in onRequestPermissionsResult so that only the answer to this
     * request is sent to the receiver.
     */
    private static final int REQUEST_POST_PERMISSION = 1005;
    private ResultReceiver resultReceiver;
    private boolean isPermissionWasRequested = false;
    private boolean isPermissionHasResult = false;

    private void requestPostPermission() {
        isPermissionWasRequested = true;
        ActivityCompat.requestPermissions(this, new String[]{POST_NOTIFICATIONS}, REQUEST_POST_PERMISSION);
    }

    /**
     * The receiver is Parcelable, so it reaches the new Activity through the Intent extras.
     */
    public static void start(@NonNull Context context, @NonNull PostPermissionResultReceiver resultReceiver) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(POST_RESULT_RECEIVER_KEY, resultReceiver);
        Intent intent = new Intent(context, PostPermissionActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first launch the receiver comes from the Intent extras; after recreation it comes
        // from the state written in onSaveInstanceState.
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        resultReceiver = bundle.getParcelable(POST_RESULT_RECEIVER_KEY);
        if (resultReceiver == null) {
            MRGSLog.d("Post permission activity can,t send results, result receiver is null");
            finish();
        }

        requestPostPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_POST_PERMISSION) {
            Bundle bundle = new Bundle();
            // The result counts as granted only when the first entry is PERMISSION_GRANTED; an
            // empty array, as when the request is interrupted, counts as denied.
            bundle.putBoolean(PostPermissionResultReceiver.POST_PERMISSION_GRANTED_KEY, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (resultReceiver != null) {
                resultReceiver.send(RESULT_OK, bundle);
            }
            isPermissionHasResult = true;
        }
        // The activity finishes for any request code, so it never outlives a single permission
        // answer.
        finish();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the receiver across recreation, such as a configuration change, so the new
        // instance can still report the result.
        outState.putParcelable(POST_RESULT_RECEIVER_KEY, resultReceiver);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MRGSLog.d("PostPermission was requested: " + isPermissionWasRequested + ", has result: " + isPermissionHasResult);
    }
}
