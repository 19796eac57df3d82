/*
 * Routes the public notification API to one backing implementation chosen at initialization.
 * initialize takes the shared singleton from MRGSNotificationCenter.getInstance(), casts it to
 * this class and stores either a FacebookNotificationCenter (for FACEBOOK_CLOUD) or a
 * NotificationCenterDefault in base. Most overrides forward straight to base, so initialize must
 * succeed before they are called. The local delegate, group delegate, should-show listener and
 * permission listener live here in wrapper objects handed to NotificationCenterDefault, so
 * callbacks set before or after initialization reach the same wrappers. The remote delegate is
 * kept statically by MRGSPushNotificationHandler instead.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSNotificationPermissionListener;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.facebook.FacebookNotificationCenter;

import java.util.List;

public final class NotificationCenterImpl extends MRGSNotificationCenter {

    private static final String TAG = "MRGSNotification";

    /**
     * Backing implementation. It is null until initialize succeeds, and every forwarding method
     * below dereferences it.
     */
    private MRGSNotificationCenter base;
    /**
     * Created once with this object and passed to NotificationCenterDefault. setLocalDelegate only
     * swaps the target inside the wrapper, and the backing center keeps the same reference.
     */
    private final MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter singleDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter("Local");
    private final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper("Local");
    private final OnShouldShowNotificationListenerWrapper shouldShowListenerWrapper = new OnShouldShowNotificationListenerWrapper();
    private final MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper permissionListener = new MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper();

    /**
     * Returns false instead of throwing when construction fails. On failure the assignment to base
     * never happens, so base keeps whatever it held before. The cast assumes getInstance() returns
     * this class.
     */
    public static boolean initialize(@NonNull Context context,
                                     @NonNull MRGServiceParams params,
                                     @NonNull Class<? extends NotificationDiagnosticInfo> notificationDiagnostic,
                                     PushMessaging pushMessaging) {
        NotificationCenterImpl instance = (NotificationCenterImpl) MRGSNotificationCenter.getInstance();

        try {
            // FACEBOOK_CLOUD gets a center built from params alone; it receives none of the
            // wrappers, the diagnostic class or pushMessaging.
            if (params.getPlatform() == MRGSPlatform.FACEBOOK_CLOUD) {
                instance.base = new FacebookNotificationCenter(params);
            } else {
                MRGSLog.d("Notification Diagnostic class: " + notificationDiagnostic);
                instance.base = new NotificationCenterDefault(context, params, instance.singleDelegate,
                        instance.shouldShowListenerWrapper, instance.groupDelegate,
                        notificationDiagnostic, pushMessaging, instance.permissionListener);
            }
            return true;
        } catch (Throwable ex) {
            MRGSLog.d("MRGSNotification Initialized failed: " + ex);
            return false;
        }
    }

    /**
     * True only when base is set and both the small and large icon names are non-null. base is
     * checked first, so the icon getters are reached only when base exists.
     */
    public static boolean isInitialized() {
        NotificationCenterImpl instance = (NotificationCenterImpl) MRGSNotificationCenter.getInstance();
        return !(instance.base == null
                || instance.getPushIcon() == null
                || instance.getPushLargeIcon() == null);
    }

    /**
     * Acts only when base is a NotificationCenterDefault. With the FACEBOOK_CLOUD center, or
     * before initialization (instanceof is false for null), it does nothing.
     */
    public static void requestNotificationPermissionsIfNeed() {
        MRGSNotificationCenter base = ((NotificationCenterImpl) MRGSNotificationCenter.getInstance()).base;
        if (base instanceof NotificationCenterDefault) {
            ((NotificationCenterDefault) base).requestNotificationPermissionsIfNeed();
        }
    }

    @Override
    public void addLocalPush(@NonNull MRGSPushNotification notification) {
        base.addLocalPush(notification);
    }

    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        return base.areNotificationsEnabled(context);
    }

    @Override
    public void createNotificationChannel(@NonNull Context context, @NonNull MRGSNotificationChannel channel) {
        base.createNotificationChannel(context, channel);
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSNotificationChannelGroup channelGroup) {
        base.createNotificationChannelGroup(context, channelGroup);
    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId) {
        base.deleteNotificationChannel(context, channelId);
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId) {
        base.deleteNotificationChannelGroup(context, groupId);
    }

    @Override
    public void disableNotifications(int types) {
        base.disableNotifications(types);
    }

    @Override
    public void enableNotifications(int types) {
        base.enableNotifications(types);
    }

    @Override
    @NonNull
    public MRGSList getAllLocalPushes() {
        return base.getAllLocalPushes();
    }

    /**
     * Returns the wrapper itself, not the delegate passed to setLocalDelegate, so callers get the
     * object the backing center dispatches through.
     */
    @NonNull
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate() {
        return singleDelegate;
    }

    @NonNull
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate() {
        return groupDelegate;
    }

    @Override
    public MRGSPushNotification getLocalPush(int uid) {
        return base.getLocalPush(uid);
    }

    @NonNull
    @Override
    public List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull Context context) {
        return base.getNotificationChannelGroups(context);
    }

    @NonNull
    @Override
    public List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context) {
        return base.getNotificationChannels(context);
    }

    /**
     * Returns the wrapper, whose target is set through setNotificationPermissionListener.
     */
    @Override
    public MRGSNotificationPermissionListener getNotificationPermissionListener() {
        return permissionListener;
    }

    @Override
    public MRGSNotificationSettings getNotificationSettings() {
        return base.getNotificationSettings();
    }

    /**
     * Unlike the local delegate getters, this returns the listener stored inside the wrapper
     * rather than the wrapper itself.
     */
    @Override
    public MRGSPushNotificationHandler.OnShouldShowNotificationListener getOnShouldShowListener() {
        return shouldShowListenerWrapper.getBase();
    }

    @Override
    public String getPushIcon() {
        return base.getPushIcon();
    }

    @Override
    public String getPushLargeIcon() {
        return base.getPushLargeIcon();
    }

    /**
     * Reads the delegate kept statically by MRGSPushNotificationHandler; this object holds no copy
     * of it.
     */
    @NonNull
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate() {
        return MRGSPushNotificationHandler.getDelegate();
    }

    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
        return base.isNotificationChannelExists(context, channelId);
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId) {
        return base.isNotificationGroupExists(context, groupId);
    }

    @Override
    public boolean isNotificationsEnabled(int forType) {
        return base.isNotificationsEnabled(forType);
    }

    @Override
    public void removeLocalPush(int uid) {
        base.removeLocalPush(uid);
    }

    @Override
    public void requestNotificationsPermissions() {
        base.requestNotificationsPermissions();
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
    public void setNotificationPermissionListener(MRGSNotificationPermissionListener listener) {
        permissionListener.setListener(listener);
    }

    @Override
    public void setOnShouldShowListener(MRGSPushNotificationHandler.OnShouldShowNotificationListener listener) {
        shouldShowListenerWrapper.setBase(listener);
    }

    @Override
    public void setRemoteDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        // A null delegate is ignored, so the previously set remote delegate stays in place and
        // cannot be cleared through this method.
        if (delegate != null) {
            MRGSLog.d("MRGSNotification.setRemoteDelegate");
            MRGSPushNotificationHandler.setDelegate(delegate);
        }
    }

    /**
     * Rebuilds parameters from the latest saved options. Returns false when there is no app
     * context or no saved options; otherwise it uses NotificationDiagnostic and passes no
     * PushMessaging.
     */
    static boolean initialize() {
        Context context = MRGService.getAppContext();
        if (context == null) {
            return false;
        }

        MRGServiceParams appLatestOptions = MRGSSettings.getDefault().latestOptions(context);
        if (appLatestOptions == null) {
            return false;
        }
        return initialize(context,
                appLatestOptions,
                NotificationDiagnostic.class,
                null);
    }
}
