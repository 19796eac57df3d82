/*
 * A trampoline activity opened when the user taps a notification. processIntent runs from onCreate
 * and onNewIntent. It copies the tapped group's ids and payloads out of the grouping store,
 * removes the group, and starts the app's launch activity to bring the app to the front.
 * processDelegate runs later from onStop, once the launch activity covers this one. It reads the
 * current intent's extras, reports the group click and the single click to the matching delegates,
 * tracks remote clicks, and finishes the activity.
 */
package games.my.mrgs.notifications.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class MRGSGNotificationClickHandlerActivity extends Activity
{
    /**
     * Filled by processIntent only when the intent carries a positive group id. processDelegate
     * reads it only under the same condition.
     */
    private List<Integer> mIds;
    private List<MRGSMap> mPayloads;

    private void processDelegate()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) return;

        String title = bundle.getString("MRGSNotificationTitle");
        String msg = bundle.getString("MRGSNotificationMessage");
        // getInt returns 0 when the key is missing, so a missing group id never passes the "> 0"
        // check below.
        int idNotify = bundle.getInt("MRGSNotificationId");
        int idGroupNotify = bundle.getInt("MRGSNotificationGroupId");
        String payload = bundle.getString("MRGSNotificationDeveloperPayload");
        // A missing payload becomes an empty map, so delegates never receive null here.
        MRGSMap developerPayload = (payload != null) ? MRGSJson.mapWithString(payload) : new MRGSMap();
        // A missing flag counts as a remote notification.
        boolean isLocal = bundle.getBoolean("MRGSNotificationIsLocal", false);


        MRGSLog.vp("title = " + title);
        MRGSLog.vp("msg = " + msg);
        MRGSLog.vp("notifyId = " + idNotify);

        MRGSNotificationCenter manager = MRGSNotificationCenter.getInstance();

        // Fires only for a positive group id with at least one copied id and a local group
        // delegate present. It always reports isLocal as true, and it runs in addition to the
        // single-click callback below.
        if (idGroupNotify > 0 && mIds != null && mIds.size() > 0 && manager.getLocalGroupDelegate() != null) {
            manager.getLocalGroupDelegate().clickOnNotificationGroup(idGroupNotify, mIds, mPayloads, true);
        }

        // Local clicks go to the notification center's local delegate. Remote clicks go to the
        // push handler's wrapper, which queues them if the app has not set a delegate yet.
        MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = isLocal ?
                manager.getLocalDelegate() : MRGSPushNotificationHandler.getDelegate();



        if (!isLocal) {
            // Only remote clicks are reported to the tracker.
            NotificationTracker.trackClick(idNotify);
        }

        if (delegate != null) {
            delegate.clickOnNotification(idNotify, title, msg, developerPayload, isLocal);
        }

        finish();
    }

    private void processIntent(Intent intent)
    {
        // Replaces the stored intent, so processDelegate, which reads getIntent(), sees the newest
        // intent delivered through onNewIntent.
        setIntent(intent);

        MRGSLog.d("MRGSGCMActivity processIntent");

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            int idGroupNotify = bundle.getInt("MRGSNotificationGroupId");
            if (idGroupNotify > 0) {
                // The ids and payloads are copied into new lists before the group is removed from
                // the grouping store.
                mIds = new ArrayList<>(MRGSPushNotificationGrouping.instance(getApplicationContext()).getGroupIds(idGroupNotify));
                mPayloads = new ArrayList<>(MRGSPushNotificationGrouping.instance(getApplicationContext()).getGroupPayloads(idGroupNotify));
                MRGSPushNotificationGrouping.instance(getApplicationContext()).remove(idGroupNotify);
            }
        }

        // Bring the app front
        final String packageName = getPackageName();
        final PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                // CLEAR_TOP removes any activities above an existing instance of the launch
                // activity, and SINGLE_TOP reuses that instance if it is already on top.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses this activity as the app context.
        MRGServiceImpl.setAppContext(this);

        MRGSLog.d("MRGSGCMActivity onCreate");
        processIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        MRGSLog.d("MRGSGCMActivity onNewIntent");
        processIntent(intent);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        MRGSLog.d("MRGSGCMActivity onStop");
        // Delegate dispatch is deferred until this activity stops, which happens after the launch
        // activity has come to the front.
        processDelegate();
    }
}
