/*
 * Creates the IntentSender that a share chooser fires once the user picks a target, and on that
 * broadcast reports a SHARED result naming the chosen component to a static listener. The listener
 * must be set before the broadcast arrives, and it is cleared after one delivery, so later
 * broadcasts are only logged.
 */
package games.my.mrgs.internal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.utils.optional.BiConsumer;

public class MRGSShareBroadcastReceiver extends BroadcastReceiver {
    private static final int REQUEST_CODE = 5743;

    /**
     * Static, so every receiver instance shares it; onReceive uses it up.
     */
    static BiConsumer<MRGSShareResult, MRGSError> shareResultListener;

    public static IntentSender newIntentSender(@NonNull Context context) {
        Intent intent = new Intent(context, MRGSShareBroadcastReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_MUTABLE exists only from API 31; the chooser fills in the chosen component, and
        // Android 12 and later reject a PendingIntent without a mutability flag.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // A fixed request code with FLAG_UPDATE_CURRENT means repeated calls reuse and update one
        // PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags);
        return pi.getIntentSender();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (shareResultListener == null) {
            MRGSLog.d("MRGSShareBroadcastReceiver, shareResultListener is null.");
            return;
        }

        String targetApp = null;
        // The chosen-component extra is only read from API 22. Below that, targetApp stays null
        // but SHARED is still reported.
        if(Build.VERSION.SDK_INT >= 22){
            ComponentName cn = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            if(cn != null){
                targetApp = cn.flattenToString();
            }
        }
        MRGSLog.d("MRGSShareBroadcastReceiver, target app result: " + targetApp);
        shareResultListener.accept(new ShareResultImpl(MRGSShareResult.Status.SHARED, targetApp), null);
        shareResultListener = null; // clear listener
    }
}
