/*
 * Abstract front of the notifications module: callers reach the concrete center only through
 * getInstance, which makes a NotificationCenterImpl on the first call and returns that same object
 * afterwards. Its methods cover scheduling, lookup and removal of local pushes by int id; channel
 * and channel-group management, which needs a Context; enabling by type; the permission request;
 * and getter and setter pairs for the delegates and listeners that the implementation calls.
 */
package games.my.mrgs.notifications;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.notifications.internal.MRGSNotificationSettings;
import games.my.mrgs.notifications.internal.NotificationCenterImpl;

import java.util.List;

/**
 * Local and remote notifications: scheduling, channels, permission, delegates. The types taken by
 * enable, disable and isNotificationsEnabled are 2 for local notifications, 3 for remote ones and
 * any other value for both. getInstance gives the one center; it works once the notifications
 * module has started with the SDK.
 */
public abstract class MRGSNotificationCenter {

    /**
     * Read and written only inside the static synchronized getInstance, so the class lock guards
     * it.
     */
    private static MRGSNotificationCenter instance;

    /**
     * Protected so that only subclasses can be created; getInstance decides which one is used.
     */
    protected MRGSNotificationCenter() {
    }

    @NonNull
    public static synchronized MRGSNotificationCenter getInstance() {
        // The first caller creates the instance, whether or not the module has started; later
        // calls get the same object.
        if (instance == null) {
            instance = new NotificationCenterImpl();
        }
        return instance;
    }

    public abstract void addLocalPush(@NonNull MRGSPushNotification notification);

    public abstract boolean areNotificationsEnabled(@NonNull Context context);

    public abstract void createNotificationChannel(@NonNull Context context, @NonNull MRGSNotificationChannel channel);

    public abstract void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSNotificationChannelGroup group);

    public abstract void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId);

    public abstract void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId);

    public abstract void disableNotifications(int type);

    public abstract void enableNotifications(int type);

    /**
     * Never null, per the annotation, even when no local push is scheduled.
     */
    @NonNull
    public abstract MRGSList getAllLocalPushes();

    public abstract MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate();

    public abstract MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate();

    public abstract MRGSPushNotification getLocalPush(int id);

    @NonNull
    public abstract List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull Context context);

    @NonNull
    public abstract List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context);

    public abstract MRGSNotificationPermissionListener getNotificationPermissionListener();

    public abstract MRGSNotificationSettings getNotificationSettings();

    public abstract MRGSPushNotificationHandler.OnShouldShowNotificationListener getOnShouldShowListener();

    public abstract String getPushIcon();

    public abstract String getPushLargeIcon();

    public abstract MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate();

    public abstract boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId);

    public abstract boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId);

    public abstract boolean isNotificationsEnabled(int type);

    public abstract void removeLocalPush(int id);

    public abstract void requestNotificationsPermissions();

    /**
     * Each setter here has a matching getter above that returns what was last set.
     */
    public abstract void setLocalDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate);

    public abstract void setLocalGroupDelegate(MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate);

    public abstract void setNotificationPermissionListener(MRGSNotificationPermissionListener listener);

    public abstract void setOnShouldShowListener(MRGSPushNotificationHandler.OnShouldShowNotificationListener listener);

    public abstract void setRemoteDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate);
}
