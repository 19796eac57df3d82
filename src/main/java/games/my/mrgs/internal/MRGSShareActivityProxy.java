/*
 * Starts an invisible activity from any context through start(), which passes the share options
 * and a ResultReceiver as intent extras. onCreate builds the share intent with ShareUtils, wraps
 * it in the system chooser and waits for it with startActivityForResult. onActivityResult then
 * sends the chooser's result code to the receiver, when one was given, and finishes. When the
 * chooser can't be built or shown, RESULT_CANCELED is sent instead, so the caller gets an answer
 * on both paths.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.internal.utils.ShareUtils;

/**
 * Invisible activity that shows the system share chooser, hands its result code to the
 * ResultReceiver and finishes. The chosen app, when there is one, is reported by
 * MRGSShareBroadcastReceiver.
 */
public final class MRGSShareActivityProxy extends Activity {
    private static final String EXTRA_OPTIONS = "games.my.mrgs.share.options";
    private static final String EXTRA_RESULT_RECEIVER = "games.my.mrgs.share.result_receiver";
    /**
     * Marks the chooser launch; onActivityResult ignores results that carry any other code.
     */
    private static final int REQUEST_CODE = 5744;

    private ResultReceiver resultReceiver;

    public static void start(@NonNull Context context, @NonNull MRGSShareOptions options, @NonNull ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, MRGSShareActivityProxy.class);
        intent.putExtra(EXTRA_OPTIONS, options);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
        // is not an activity, such as the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the re-creation check, so a recreated instance still has the receiver when
        // the chooser's result arrives.
        resultReceiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        // After a re-creation the chooser is already showing.
        if (savedInstanceState != null) {
            return;
        }

        try {
            final MRGSShareOptions options = getIntent().getParcelableExtra(EXTRA_OPTIONS);
            final Intent shareIntent = ShareUtils.CreateShareIntent(this, options);
            // From API 22 on, the chooser gets an IntentSender that the system fires with the
            // picked app; older versions have no such callback, so only the result code is
            // reported.
            final Intent chooser = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    ? Intent.createChooser(shareIntent, options.getTitle(), MRGSShareBroadcastReceiver.newIntentSender(this))
                    : Intent.createChooser(shareIntent, options.getTitle());
            startActivityForResult(chooser, REQUEST_CODE);
        } catch (Exception e) {
            MRGSLog.error("MRGSShareActivityProxy couldn't show the share dialog", e);
            finishWithResult(RESULT_CANCELED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            finishWithResult(resultCode);
        }
    }

    private void finishWithResult(int resultCode) {
        // The receiver extra may be absent, and then the activity only finishes.
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, null);
        }
        finish();
    }
}
