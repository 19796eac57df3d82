/*
 * Implements the notification center on Android: it schedules local notifications with
 * AlarmManager and keeps them as JSON in a list that is saved to a file. It also wraps the
 * platform's channel and channel-group APIs and runs the flow that asks the user for the
 * post-notifications permission. The constructor resolves the icons, starts push messaging,
 * restores the enable/disable state, reports any pending or clicked notification to the tracker,
 * and then reloads and reschedules saved local notifications. That order matters, because
 * addLocalPush refuses to work until the icons and the enabled state are in place. Permission
 * results go to the wrapped permission listener, and a user-defaults flag records that a request
 * was already made on start.
 */
package games.my.mrgs.notifications.internal;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSNotificationPermissionListener;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class NotificationCenterDefault extends MRGSNotificationCenter {

    private static final String TAG = "MRGSNotification";

    /**
     * API level of Android 13, where posting notifications needs the runtime POST_NOTIFICATIONS
     * permission instead of only the app-wide notification toggle.
     */
    private static final int ANDROID_13_TIRAMISU = 33;

    /**
     * Manifest meta-data keys whose values, when present, override the icon names passed in the
     * service params.
     */
    private static final String EXTRA_META_DATA_LARGE_ICON = "games.my.mrgs.notifications.large_notification_icon";
    private static final String EXTRA_META_DATA_SMALL_ICON = "games.my.mrgs.notifications.small_notification_icon";

    /**
     * User-defaults key that is set to true once the permission flow has run, so
     * checkPostNotificationPermission asks only once and afterwards just reports the current
     * status.
     */
    private static final String POST_PERMISSION_REQUEST_START_KEY = "games.my.mrgs.notifications.post_permission_was_requested_on_start";

    /**
     * File name appended to the app's writable path by initPath; the saved list of local
     * notifications lives there.
     */
    private static final String LOCAL_PUSH_FILE_NAME = "localPush.buf";

    /**
     * These wrappers are created by the caller and kept for the whole lifetime; the setters below
     * only swap the delegate or listener inside them, so any holder of a wrapper sees the change.
     */
    private final MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter singleDelegate;
    private final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegate;
    private final OnShouldShowNotificationListenerWrapper shouldShowListenerWrapper;
    private final MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper notificationPermissionListener;

    // Data fields
    private final MRGSList localNotifications;
    /**
     * JSON strings of every scheduled local notification, mirrored to savePath. The list is also
     * the lock shared by addLocalPush and removeLocalPush around each change-and-save.
     */
    private final NotificationCenterState state;

    @NonNull
    private Context context;

    /**
     * Set lazily by initPath and null until then; every method that saves or loads calls initPath
     * first.
     */
    private String savePath = null;
    private String pushIcon;
    private String pushLargeIcon;
    /**
     * When true, requestNotificationPermissionsIfNeed does nothing, and the permission prompt is
     * left to a later explicit call.
     */
    private boolean isDeferredPushStart = false;

    /**
     * Throws IllegalStateException when no small icon can be resolved. A null messaging argument
     * makes push messaging initialize from the platform given in params instead.
     */
    public NotificationCenterDefault(
        @NonNull Context context,
        @NonNull MRGServiceParams params,
        @NonNull MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter singleDelegate,
        @NonNull OnShouldShowNotificationListenerWrapper shouldShowListenerWrapper,
        @NonNull MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegate,
        @NonNull Class<? extends NotificationDiagnosticInfo> diagnosticInfoClass,
        PushMessaging messaging,
        @NonNull MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper notificationPermissionListener
    ) throws IllegalStateException {
        this.localNotifications = new MRGSList();
        this.state = new NotificationCenterState();
        this.context = context;
        this.singleDelegate = singleDelegate;
        this.groupDelegate = groupDelegate;
        this.shouldShowListenerWrapper = shouldShowListenerWrapper;
        this.notificationPermissionListener = notificationPermissionListener;
        this.isDeferredPushStart = params.isDeferredPushStart();

        // Icons must be resolved first: loadLocalPush below goes through addLocalPush, which
        // rejects everything while either icon is null.
        if (!updateOptions(params)) {
            throw new IllegalStateException("Couldn't update NotificationCenter");
        }

        if (messaging != null) {
            MRGSPushMessaging.init(messaging);
        } else {
            MRGSPushMessaging.init(params.getPlatform());
        }

        MRGSPushMessaging.getInstance().initialize(this.context);

        // The enabled state must be restored before loadLocalPush, because addLocalPush drops
        // local notifications while type 2 is disabled.
        state.restoreState(isAndroid13());
        initPush(diagnosticInfoClass);
        // Reloading also reschedules every saved notification whose time is still ahead and drops
        // those already past.
        loadLocalPush(this.context);

        ((NotificationDiagnosticInfo) MRGSIntegrationCheck.getDiagnosticInfo(diagnosticInfoClass)).initialized();
    }

    /**
     * On Android 13+ the request runs only while the start flag is unset. Every other case reports
     * the current grant status to the listener right away, so a caller always gets a result unless
     * the request flow itself stops early.
     */
    private void checkPostNotificationPermission() {
        if (isAndroid13() && !MRGS.getUserDefaults(POST_PERMISSION_REQUEST_START_KEY, false)) {
            requestNotificationsPermissions();
        } else {
            String message = isAndroid13() ?
                "Post notifications permission has already been requested on start." :
                "Request notification was skipped.";

            MRGSLog.d(message);
            notificationPermissionListener.onGrandNotificationsResult(isPostNotificationGranted());
        }
    }

    /**
     * Makes sure the fixed group "MRGS_DEFAULT_CHANNEL_GROUP" exists. It has to come before
     * createChannelIfNeeded, whose channel points at this group.
     */
    private void createChannelGroupIfNeeded() {
        if (!isNotificationGroupExists(context, "MRGS_DEFAULT_CHANNEL_GROUP")) {
            final MRGSNotificationChannelGroup group = new MRGSNotificationChannelGroup("MRGS_DEFAULT_CHANNEL_GROUP", "Default");
            createNotificationChannelGroup(context, group);
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification group created");
        } else {
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification group exists");
        }
    }

    /**
     * Creates the default channel inside the default group when it is missing. Below API 26
     * getNotificationChannels returns an empty list, so this reaches createNotificationChannel
     * each time, which then does nothing.
     */
    private void createChannelIfNeeded() {
        if (!isNotificationChannelExists(context, "MRGS_DEFAULT_CHANNEL")) {
            MRGSNotificationChannel channel = new MRGSNotificationChannel("MRGS_DEFAULT_CHANNEL", "Default");
            channel.setGroup("MRGS_DEFAULT_CHANNEL_GROUP");
            createNotificationChannel(context, channel);
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification channel created");
        } else {
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification channel exists");
        }
    }

    private boolean hasPostNotificationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds the save path only once; later calls keep the first value even if a different Context
     * is passed.
     */
    private void initPath(Context context) {
        if (savePath == null) {
            savePath = MRGSFileManager.getWritableAppPath(context) + LOCAL_PUSH_FILE_NAME;
        }
    }

    /**
     * A pending or clicked notification id kept by the tracker is read, removed, and only then
     * tracked, so each one is reported once even if the center is built again later.
     */
    private void initPush(@NonNull Class<? extends NotificationDiagnosticInfo> diagnosticInfoClass) {
        if (NotificationTracker.hasPendingNotification()) {
            long notificationId = NotificationTracker.getPendingNotification();
            NotificationTracker.removePendingNotification();
            NotificationTracker.trackPending(notificationId);
        }

        if (NotificationTracker.hasClickedNotification()) {
            long notificationId = NotificationTracker.getClickedNotification();
            NotificationTracker.removeClickedNotificationAction();
            NotificationTracker.trackClick(notificationId);
        }

        // Starts the handler service after the tracking above, using the same diagnostic-info
        // class the constructor reports to.
        NotificationHandler.runService(diagnosticInfoClass);
    }

    private boolean isAndroid13() {
        return Build.VERSION.SDK_INT >= ANDROID_13_TIRAMISU;
    }

    /**
     * True only when both icon names are set. updateOptions falls back to the small icon for the
     * large one, so in practice this depends on the small icon.
     */
    private boolean isInitialized() {
        return getPushIcon() != null && getPushLargeIcon() != null;
    }

    /**
     * Before Android 13 the app-wide "notifications enabled" switch stands for the permission,
     * because there is no runtime permission to check.
     */
    private boolean isPostNotificationGranted() {
        return !isAndroid13() ? areNotificationsEnabled(context) : hasPostNotificationPermission();
    }

    /**
     * Clears the in-memory list and re-adds each saved entry through addLocalPush, so the file is
     * rewritten with only the entries that are scheduled again. Null entries in the file are
     * skipped.
     */
    private void loadLocalPush(Context context) {
        MRGSLog.d("MRGSNotification loadLocalPush");

        initPath(context);

        // MRGSList.open may return null, for example when nothing has been saved yet; the list
        // then stays empty.
        ArrayList array = MRGSList.open(savePath);

        localNotifications.clear();

        if (array != null) {

            Iterator iter = array.iterator();
            while (iter.hasNext()) {
                Object def = iter.next();
                if (def != null) {
                    MRGSPushNotification push = MRGSPushNotification.create(def.toString());
                    addLocalPush(push);
                }
            }

        }

        MRGSLog.d("MRGSNotification loadLocalPush = " + localNotifications);
    }

    /**
     * Resolution order is manifest meta-data, then the param, then the value saved in state. A
     * non-empty param that is used is also saved to state. Example: no manifest key and param
     * "ic_big" saves and returns "ic_big"; a later start with an empty param returns the saved
     * "ic_big". A manifest value wins and is not saved.
     */
    private String obtainLargeIcon(String defaultIcon) {
        String largeIcon = null;
        try {
            final ApplicationInfo applicationInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            largeIcon = applicationInfo.metaData.getString(EXTRA_META_DATA_LARGE_ICON);
        } catch (Throwable th) {
            MRGSLog.d("MRGSNotification could not take large icon from manifest");
        }

        if (MRGSStringUtils.isEmpty(largeIcon)) {
            if (MRGSStringUtils.isNotEmpty(defaultIcon)) {
                state.setLargeIcon(defaultIcon);
            }
        } else {
            defaultIcon = largeIcon;
        }

        return MRGSStringUtils.isEmpty(defaultIcon) ? state.getLargeIcon() : defaultIcon;
    }

    /**
     * Same order as obtainLargeIcon, with one more step at the end: the name of the application's
     * launcher icon resource. That last step is why the result is treated as non-null.
     */
    @NonNull
    private String obtainSmallIcon(String defaultIcon) {
        String smallIcon = null;
        try {
            final ApplicationInfo applicationInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            smallIcon = applicationInfo.metaData.getString(EXTRA_META_DATA_SMALL_ICON);
        } catch (Throwable th) {
            MRGSLog.d("MRGSNotification could not take small icon from manifest");
        }

        if (MRGSStringUtils.isEmpty(smallIcon)) {
            if (MRGSStringUtils.isNotEmpty(defaultIcon)) {
                state.setSmallIcon(defaultIcon);
            }
        } else {
            defaultIcon = smallIcon;
        }

        if (MRGSStringUtils.isEmpty(defaultIcon)) {
            defaultIcon = state.getSmallIcon();
        }

        // Reached only when the manifest, the param and the saved state are all empty.
        if (MRGSStringUtils.isEmpty(defaultIcon)) {
            defaultIcon = context.getResources().getResourceEntryName(
                context.getApplicationInfo().icon
            );
        }

        return defaultIcon;
    }

    /**
     * Apps targeting below API 33 do not launch the permission activity: they only mark the flag
     * and create the default group and channel, because for such apps the platform shows the
     * prompt itself once a channel exists.
     */
    private void startRequestNotificationPermission() {
        if (DeviceUtils.getTargetVersion(context) < ANDROID_13_TIRAMISU) {
            MRGS.setUserDefaults(POST_PERMISSION_REQUEST_START_KEY, true);
            createChannelGroupIfNeeded();
            createChannelIfNeeded();
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        // Without an activity the flow stops here: the flag stays unset and no result goes to the
        // listener, so a later call can try again.
        if (activity == null) {
            MRGSLog.d("Failed to request post notifications permission because current activity is null");
            return;
        }

        MRGSLog.d("Requesting post notifications permission");

        if (!MRGS.getUserDefaults(POST_PERMISSION_REQUEST_START_KEY, false)) {
            MRGS.setUserDefaults(POST_PERMISSION_REQUEST_START_KEY, true);
        }

        // The activity shows the system prompt, and the receiver passes the outcome to the same
        // listener wrapper that other paths report to.
        PostPermissionActivity.start(activity, new PostPermissionResultReceiver(notificationPermissionListener));
    }

    /**
     * Returns false only when no small icon was found; the constructor then throws. The large icon
     * falls back to the small one when it resolves empty.
     */
    private boolean updateOptions(@NonNull MRGServiceParams params) {
        pushIcon = obtainSmallIcon(params.getPushIcon());

        pushLargeIcon = obtainLargeIcon(params.getPushIconLarge());

        if (MRGSStringUtils.isEmpty(pushLargeIcon)) {
            pushLargeIcon = pushIcon;
        }

        if (pushIcon == null) {
            MRGSIntegrationCheck.getInstance()
                .addProblems(TAG, "could not create push notification icon");
            MRGSLog.error(TAG + " could not create push notification icon");
        }

        return pushIcon != null;
    }

    /**
     * Silently skips the notification when the center is not initialized, when local notifications
     * (type 2) are disabled, or when its time is not ahead of the current time. Only a scheduled
     * notification is added to the list and saved.
     */
    @Override
    public void addLocalPush(@NonNull MRGSPushNotification notification) {
        if (!isInitialized()) {
            MRGSLog.d("MRGSNotification#addLocalPush failed, because MRGSNotification is not initialized.");
            return;
        }

        // 2 is the local notifications type
        if (!isNotificationsEnabled(2)) {
            MRGSLog.d("MRGSNotification#addLocalPush skipped, because local notifications are disabled.");
            return;
        }

        if (context == null) {
            MRGSLog.error("MRGSNotification#addLocalPush failed, because context is null.");
            return;
        }

        initPath(context);

        // The computed value is both compared with System.currentTimeMillis() and used as the
        // alarm trigger time, so only a result greater than the current time is scheduled.
        long secondTime = notification.getDate().getTime() * 1000;

        if (secondTime > System.currentTimeMillis()) {
            MRGSLog.d("MRGSNotification#addLocalPush success");
            int id = notification.getId();
            Intent intent = NotificationUtils.newLocalNotificationIntent(context, notification);

            // The notification id is the PendingIntent request code, so adding again with the same
            // id replaces the earlier alarm instead of adding a second one. FLAG_IMMUTABLE is
            // added from API 23.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, flags);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // RTC_WAKEUP takes wall-clock time and wakes the device when the alarm fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, secondTime, pendingIntent);
        } else {
            MRGSLog.d("MRGSNotification#addLocalPush skipped, because notification time is less than device time.");
            return;
        }

        // The JSON is appended and the whole list rewritten to savePath under the list's own lock,
        // the same lock removeLocalPush takes.
        synchronized (localNotifications) {
            // A repeated id adds another JSON entry even though the alarm was replaced;
            // removeLocalPush deletes every entry with that id.
            localNotifications.add(notification.getJson());
            localNotifications.save(savePath);
        }
    }

    /**
     * Returns true if app can show notifications or false otherwise.
     * This value does not indicate if push notifications are enabled/disabled.
     *
     * @param context App or activity's Context
     * @return true if the app can post notifications currently
     */
    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Does nothing below API 26, where channels do not exist. The light color is always blue,
     * whatever the channel object holds.
     */
    @Override
    public void createNotificationChannel(@NonNull Context context, @NonNull MRGSNotificationChannel channel) {
        MRGSLog.function();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = channel.getImportance();
            NotificationChannel notificationChannel = new NotificationChannel(channel.getId(), channel.getName(), importance);
            if (!MRGSStringUtils.isEmpty(channel.getDescription())) {
                notificationChannel.setDescription(channel.getDescription());
            }
            notificationChannel.enableLights(channel.shouldShowLights());
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(channel.shouldVibrate());
            notificationChannel.setGroup(channel.getGroup());
            if (!MRGSStringUtils.isEmpty(channel.getSound())) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

                Uri soundUri = Uri.parse(String.format(Locale.US, "android.resource://%s/raw/%s", context.getPackageName(), channel.getSound()));
                notificationChannel.setSound(soundUri, audioAttributes);
            }
            MRGSLog.vp(TAG + " createNotificationChannel: " + channel.toString());
            NotificationManagerCompat.from(context).createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSNotificationChannelGroup group) {
        MRGSLog.function();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(group.getId(), group.getName());
            MRGSLog.vp(TAG + " createNotificationChannelsGroup: " + group.toString());
            NotificationManagerCompat.from(context).createNotificationChannelGroup(notificationChannelGroup);
        }
    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId) {
        MRGSLog.function();

        NotificationManagerCompat
            .from(context)
            .deleteNotificationChannel(channelId);
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId) {
        MRGSLog.function();

        NotificationManagerCompat
            .from(context)
            .deleteNotificationChannelGroup(groupId);
    }

    /**
     * Only updates the stored state; alarms that are already scheduled stay in place.
     */
    @Override
    public void disableNotifications(int type) {
        MRGSLog.d(TAG + " disableNotifications with type: " + type);
        state.disableNotifications(type);
    }

    /**
     * Runs the permission check before enabling, so on Android 13+ the first enable may start the
     * permission flow.
     */
    @Override
    public void enableNotifications(int type) {
        MRGSLog.d(TAG + " enableNotifications with type: " + type);
        checkPostNotificationPermission();
        state.enableNotifications(type);
    }

    /**
     * Builds new notification objects from the stored JSON on every call, so changes to the result
     * do not touch the saved list. It reads the list without taking its lock.
     */
    @Override
    @NonNull
    public MRGSList getAllLocalPushes() {
        MRGSList notifications = new MRGSList();
        for (int i = 0; i < localNotifications.size(); i++) {
            Object obj = localNotifications.get(i);
            if (obj != null) {
                MRGSPushNotification notification = MRGSPushNotification.create(obj.toString());
                notifications.add(notification);
            }
        }
        return notifications;
    }

    @Override
    @NonNull
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate() {
        return singleDelegate;
    }

    @Override
    @NonNull
    public MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate() {
        return groupDelegate;
    }

    /**
     * Parses every entry and keeps the last one whose id matches, or null when none does. Unlike
     * getAllLocalPushes it does not skip null entries.
     */
    @Override
    public MRGSPushNotification getLocalPush(int id) {
        MRGSPushNotification notification = null;

        for (int i = 0; i < localNotifications.size(); i++) {
            MRGSPushNotification candidate = MRGSPushNotification.create(localNotifications.get(i).toString());

            if (candidate.getId() == id) {
                notification = candidate;
            }
        }

        return notification;
    }

    /**
     * Converts the platform groups to SDK objects, keeping only id and name, with a null name
     * turned into "". Below API 26 the result is an empty list.
     */
    @Override
    @NonNull
    public List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull Context context) {
        MRGSLog.function();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final List<NotificationChannelGroup> originGroupList = NotificationManagerCompat.from(context).getNotificationChannelGroups();
            final List<MRGSNotificationChannelGroup> MRGSGroupList = new ArrayList<>(originGroupList.size());
            for (NotificationChannelGroup group : originGroupList) {
                final String id = group.getId();
                final String name = group.getName() != null ? group.getName().toString() : "";
                MRGSGroupList.add(new MRGSNotificationChannelGroup(id, name));
            }
            return MRGSGroupList;
        }
        return new ArrayList<>();
    }

    /**
     * Copies id, name, importance, description, group, vibration, lights and sound into SDK
     * objects. A missing sound becomes "", which createNotificationChannel treats as no sound.
     */
    @Override
    @NonNull
    public List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context) {
        MRGSLog.function();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final List<NotificationChannel> originChannelList = NotificationManagerCompat.from(context).getNotificationChannels();
            final List<MRGSNotificationChannel> MRGSChannelList = new ArrayList<>(originChannelList.size());
            for (NotificationChannel channel : originChannelList) {
                final String id = channel.getId();
                final String name = channel.getName() != null ? channel.getName().toString() : "";
                final int importance = channel.getImportance();
                final MRGSNotificationChannel mrgsChannel = new MRGSNotificationChannel(id, name, importance);
                mrgsChannel.setDescription(channel.getDescription());
                mrgsChannel.setGroup(channel.getGroup());
                mrgsChannel.enableVibration(channel.shouldVibrate());
                mrgsChannel.enableLights(channel.shouldShowLights());
                if (channel.getSound() != null) {
                    mrgsChannel.setSound(channel.getSound().toString());
                } else {
                    mrgsChannel.setSound("");
                }
                MRGSChannelList.add(mrgsChannel);
            }
            return MRGSChannelList;
        }
        return new ArrayList<>();
    }

    @Override
    public MRGSNotificationPermissionListener getNotificationPermissionListener() {
        return notificationPermissionListener;
    }

    /**
     * On Android 13+ there are three outcomes: granted gives AUTHORIZED with no request; a prompt
     * already shown gives DENIED, and a request is suggested only when the platform would show a
     * rationale; otherwise the status stays NOT_DETERMINED and a request is suggested. Older
     * versions use the app-wide toggle and never suggest a request.
     */
    @Override
    public MRGSNotificationSettings getNotificationSettings() {
        MRGSNotificationSettings.AuthorizationStatus status = MRGSNotificationSettings.AuthorizationStatus.NOT_DETERMINED;

        boolean shouldRequest;

        if (isAndroid13()) {
            // This user-defaults key is separate from POST_PERMISSION_REQUEST_START_KEY; this
            // class only reads it.
            final boolean wasShowPostNotificationRequest = MRGS.getUserDefaults("post_notification_request_was_show", false);
            if (isPostNotificationGranted()) {
                status = MRGSNotificationSettings.AuthorizationStatus.AUTHORIZED;
                shouldRequest = false;
            } else if (wasShowPostNotificationRequest) {
                status = MRGSNotificationSettings.AuthorizationStatus.DENIED;
                final Activity activity = MRGService.getInstance().getCurrentActivity();
                shouldRequest = (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS));
            } else {
                shouldRequest = true;
            }
        } else {
            status = areNotificationsEnabled(context) ? MRGSNotificationSettings.AuthorizationStatus.AUTHORIZED : MRGSNotificationSettings.AuthorizationStatus.DENIED;
            shouldRequest = false;
        }

        return new NotificationSettingsImpl(status, shouldRequest);
    }

    @Override
    public MRGSPushNotificationHandler.OnShouldShowNotificationListener getOnShouldShowListener() {
        return shouldShowListenerWrapper.getBase();
    }

    @Override
    public String getPushIcon() {
        return pushIcon;
    }

    @Override
    public String getPushLargeIcon() {
        return pushLargeIcon;
    }

    @Override
    @NonNull
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate() {
        return MRGSPushNotificationHandler.getDelegate();
    }

    /**
     * Lookup is a linear scan of the channels currently registered with the platform, comparing
     * ids exactly.
     */
    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
        final List<MRGSNotificationChannel> channelList = getNotificationChannels(context);
        for (MRGSNotificationChannel channel : channelList) {
            if (channel.getId().equals(channelId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId) {
        final List<MRGSNotificationChannelGroup> groupList = getNotificationChannelGroups(context);
        for (MRGSNotificationChannelGroup group : groupList) {
            if (group.getId().equals(groupId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isNotificationsEnabled(int type) {
        return state.isNotificationsEnabled(type);
    }

    /**
     * Cancels the alarm and removes every stored entry with the id, saving the file after each
     * removal. All of this runs under the list lock, so it cannot interleave with addLocalPush's
     * add-and-save.
     */
    @Override
    public void removeLocalPush(int id) {
        synchronized (localNotifications) {
            initPath(context);
            MRGSPushNotification notification = null;

            for (int i = 0; i < localNotifications.size(); i++) {
                try {
                    notification = MRGSPushNotification.create(localNotifications.get(i).toString());

                    if (notification == null) {
                        continue;
                    } else {

                        if (notification.getId() == id) {
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            // This PendingIntent uses the id as its request code and the same
                            // flags as addLocalPush, because the AlarmManager cancel is matched on
                            // it.
                            Intent intent = new Intent(context, MRGSLocalNotificationReceiver.class);

                            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                flags |= PendingIntent.FLAG_IMMUTABLE;
                            }
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, flags);
                            alarmManager.cancel(pendingIntent);
                            localNotifications.remove(i);
                            localNotifications.save(savePath);
                            MRGSLog.d("MRGSNotification Local Notification Manager removed notification by id " + id);
                            // the next element has shifted into this index
                            i--;
                        }
                    }
                } catch (Throwable th) {
                    Log.e("MRGService", th.getMessage(), th);
                }
            }
        }
    }

    /**
     * Called from outside the constructor; with deferred start, asking for permission is left to
     * an explicit requestNotificationsPermissions call.
     */
    public void requestNotificationPermissionsIfNeed() {
        if (!isDeferredPushStart) {
            checkPostNotificationPermission();
        }
    }

    /**
     * Before Android 13 and when the permission is already held, it answers the listener at once;
     * only the remaining case starts the request flow, which reports later or, without an
     * activity, not at all.
     */
    @Override
    public void requestNotificationsPermissions() {
        if (!isAndroid13()) {
            MRGSLog.d("Request notification was skipped.");
            notificationPermissionListener.onGrandNotificationsResult(areNotificationsEnabled(context));
        } else if (hasPostNotificationPermission()) {
            MRGSLog.d("Post notifications permission has already granted");
            notificationPermissionListener.onGrandNotificationsResult(isPostNotificationGranted());
        } else {
            startRequestNotificationPermission();
        }
    }

    @Override
    public void setLocalDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        singleDelegate.setDelegate(delegate);
    }

    @Override
    public void setLocalGroupDelegate(MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate) {
        groupDelegate.setDelegate(delegate);
    }

    @Override
    public void setNotificationPermissionListener(MRGSNotificationPermissionListener notificationPermissionListener) {
        this.notificationPermissionListener.setListener(notificationPermissionListener);
    }

    @Override
    public void setOnShouldShowListener(MRGSPushNotificationHandler.OnShouldShowNotificationListener listener) {
        shouldShowListenerWrapper.setBase(listener);
    }

    /**
     * A null delegate is ignored, so the current remote delegate cannot be cleared this way.
     */
    @Override
    public void setRemoteDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        if (delegate != null) {
            MRGSLog.d("MRGSNotification.setRemoteDelegate");
            MRGSPushNotificationHandler.setDelegate(delegate);
        }
    }

}
