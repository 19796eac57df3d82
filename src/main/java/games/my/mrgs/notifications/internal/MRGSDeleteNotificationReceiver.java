package games.my.mrgs.notifications.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGSLog;

/**
 * Told when the user swipes a local notification away: its group starts again empty, so the next
 * notification of that group shows on its own.
 */
public class MRGSDeleteNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int groupId = intent.getIntExtra("group_id", 0);
        MRGSLog.d("MRGSDeleteNotificationReceiver group " + groupId);
        MRGSPushNotificationGrouping.instance(context).remove(groupId);
    }
}
