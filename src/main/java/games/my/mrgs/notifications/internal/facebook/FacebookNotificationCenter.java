/*
 * Implements the notification center on top of the Facebook gaming services app-to-user
 * notification sender; only scheduling a local push does real work. The constructor resolves small
 * and large icon names from manifest meta-data or the service params, initializes push messaging
 * for the configured platform, and marks the notification diagnostic as initialized. addLocalPush
 * picks a bitmap through an icon fallback chain and schedules the push with this object as the
 * GraphRequest callback. Most other overrides only log or return fixed values.
 */
package games.my.mrgs.notifications.internal.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.AppToUserNotificationSender;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSNotificationPermissionListener;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.MRGSNotificationSettings;
import games.my.mrgs.notifications.internal.MRGSPushMessaging;
import games.my.mrgs.notifications.internal.NotificationDiagnostic;
import games.my.mrgs.notifications.internal.NotificationHandler;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Collections;
import java.util.List;

public final class FacebookNotificationCenter extends MRGSNotificationCenter implements GraphRequest.Callback { //NOSONAR
    private static final String TAG = "FacebookNotificationCenter";
    /**
     * These manifest meta-data keys hold resource names of drawables or mipmaps. When present and
     * non-empty, they take priority over the icon names in MRGServiceParams.
     */
    private static final String EXTRA_META_DATA_LARGE_ICON = "games.my.mrgs.notifications.large_notification_icon";
    private static final String EXTRA_META_DATA_SMALL_ICON = "games.my.mrgs.notifications.small_notification_icon";

    /**
     * Resource name of the small icon, resolved once in updateOptions; it is also the last
     * fallback in getMedia.
     */
    private String pushIcon;

    /**
     * Resource name of the large icon; it falls back to pushIcon when neither the manifest nor the
     * params provide one.
     */
    private String pushLargeIcon;

    /**
     * MRGService.getAppContext() must already return a context here, because updateOptions and the
     * messaging initialization both use it.
     */
    public FacebookNotificationCenter(@NonNull MRGServiceParams options) {
        super();
        updateOptions(options);
        MRGSPushMessaging.init(options.getPlatform());
        MRGSPushMessaging.getInstance().initialize(MRGService.getAppContext());
        NotificationHandler.runService(NotificationDiagnostic.class);
        MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnostic.class).initialized();
    }

    /**
     * Returns null when no drawable or mipmap has that name, or when BitmapFactory cannot decode
     * the resource.
     */
    private Bitmap getBitmap(@NonNull Context context, @NonNull String id) {
        Bitmap result = null;
        final int imageId = getImageId(context, id);
        if (imageId != 0) {
            result = BitmapFactory.decodeResource(context.getResources(), imageId);
        }
        return result;
    }

    /**
     * Looks for a drawable first, then a mipmap, in the app's own package; 0 means neither exists,
     * and getBitmap treats that as not found.
     */
    private int getImageId(@NonNull Context context, @NonNull String idImg) {
        final String packageName = context.getPackageName();
        int drawableId = context.getResources().getIdentifier(idImg, "drawable", packageName);
        if (drawableId == 0) {
            drawableId = context.getResources().getIdentifier(idImg, "mipmap", packageName);
        }
        return drawableId;
    }

    /**
     * Tries four names in order and stops at the first that decodes: the notification's large
     * icon, its small icon, the configured large icon, then the configured small icon. For
     * example, a notification with no large icon and an icon name that matches no resource falls
     * through to pushLargeIcon. It returns null only when all four fail.
     */
    private Bitmap getMedia(@NonNull Context context, @NonNull MRGSPushNotification pushNotification) {
        Bitmap pushMedia = null;
        String largeIcon = pushNotification.getLargeIcon();
        if (MRGSStringUtils.isNotEmpty(largeIcon)) {
            pushMedia = getBitmap(context, largeIcon);
        }

        if (pushMedia == null && MRGSStringUtils.isNotEmpty(pushNotification.getIcon())) {
            pushMedia = getBitmap(context, pushNotification.getIcon());
        }

        if (pushMedia == null && MRGSStringUtils.isNotEmpty(pushLargeIcon)) {
            pushMedia = getBitmap(context, pushLargeIcon);
        }

        if (pushMedia == null && MRGSStringUtils.isNotEmpty(pushIcon)) {
            pushMedia = getBitmap(context, pushIcon);
        }
        return pushMedia;
    }

    /**
     * A null metaData bundle makes getString throw, which is caught, and a missing key yields
     * null. In both cases, and for an empty string, the default from the params is returned, and
     * that default may itself be null.
     */
    private String obtainLargeIcon(String defaultIcon) {
        String icon = null;
        Context context = MRGService.getAppContext();
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo ai = packageManager
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            icon = ai.metaData.getString(EXTRA_META_DATA_LARGE_ICON);
        } catch (Throwable ignored) {
            MRGSLog.d("FacebookNotificationCenter could not take large icon from manifest");
        }
        if (!MRGSStringUtils.isEmpty(icon)) {
            return icon;
        }
        return defaultIcon;
    }

    /**
     * Uses the same manifest lookup as obtainLargeIcon, plus one more fallback: when the params
     * give no name either, the entry name of the application's own icon is used.
     */
    @NonNull
    private String obtainSmallIcon(String defaultIcon) {
        String icon = null;
        Context context = MRGService.getAppContext();
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo ai = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            icon = ai.metaData.getString(EXTRA_META_DATA_SMALL_ICON);
        } catch (Throwable ignored) {
            MRGSLog.d("FacebookNotificationCenter could not take small icon from manifest");
        }
        if (!MRGSStringUtils.isEmpty(icon)) {
            return icon;
        }

        if (MRGSStringUtils.isEmpty(defaultIcon)) {
            // This lookup is outside the try, so an application icon id with no matching resource
            // makes getResourceEntryName throw Resources.NotFoundException out of the constructor.
            int smallIconId = context.getApplicationInfo().icon;
            defaultIcon = context.getResources().getResourceEntryName(smallIconId);
        }
        return defaultIcon;
    }

    /**
     * The order matters: the large icon falls back to the already resolved small icon, so pushIcon
     * must be set first.
     */
    private void updateOptions(@NonNull MRGServiceParams options) {
        pushIcon = obtainSmallIcon(options.getPushIcon());
        pushLargeIcon = obtainLargeIcon(options.getPushIconLarge());
        if (MRGSStringUtils.isEmpty(pushLargeIcon)) {
            pushLargeIcon = pushIcon;
        }
        // A null small icon is recorded as an integration problem and logged, but construction
        // still continues.
        if (pushIcon == null) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "could not create push notification icon");
            MRGSLog.error(TAG + " could not create push notification icon");
        }
    }

    @Override
    public void addLocalPush(@NonNull MRGSPushNotification pushNotification) {
        MRGSLog.function();
        String title = pushNotification.getTitle();
        String message = pushNotification.getMessage();

        // The interval is the difference between the notification date's getTime() and
        // MRGS.timeUnix(), narrowed to int. A date in the past gives a negative value, and the
        // push is rejected without being scheduled.
        int interval = (int) (pushNotification.getDate().getTime() - MRGS.timeUnix());
        if (interval < 0) {
            MRGSLog.error(TAG + " addLocalPush failed, the notification date cannot be less than the current date");
            return;
        }
        // getDeveloperPayload is dereferenced without a null check, so it must return a non-null
        // map here.
        String developerPayload = pushNotification.getDeveloperPayload().asJsonString();
        Bitmap pushMedia = getMedia(MRGService.getAppContext(), pushNotification);
        // Scheduling needs an image, so a push with no resolvable icon is dropped and an error is
        // logged.
        if (pushMedia == null) {
            MRGSLog.error(TAG + " addLocalPush failed, push icon null");
            return;
        }

        // Anything thrown while scheduling is caught and only logged, so addLocalPush does not
        // throw from this call. The later server response arrives in onCompleted, because this
        // object is passed as the callback.
        try {
            MRGSLog.vp(TAG + " bitmap byte count: " + pushMedia.getByteCount());
            MRGSLog.d(TAG + " addLocalPush with interval: " + interval);
            AppToUserNotificationSender.scheduleAppToUserNotification(
                    title,
                    message,
                    pushMedia,
                    interval,
                    developerPayload,
                    this
            );
        } catch (Throwable e) {
            MRGSLog.d(TAG + " addLocalPush failed: " + e);
        }
    }

    @Override
    public void createNotificationChannel(@NonNull Context context, @NonNull MRGSNotificationChannel channel) {
        MRGSLog.d(TAG + " createNotificationChannel not supported");
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSNotificationChannelGroup group) {
        MRGSLog.d(TAG + " createNotificationChannelGroup not supported");
    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId) {
        MRGSLog.d(TAG + " deleteNotificationChannel not supported");
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId) {
        MRGSLog.d(TAG + " deleteNotificationChannelGroup not supported");
    }

    @Override
    public void disableNotifications(int type) {
        MRGSLog.d(TAG + " disableNotifications not supported");
    }

    @Override
    public void enableNotifications(int type) {
        MRGSLog.d(TAG + " enableNotifications not supported");
    }

    /**
     * Scheduled pushes are not tracked, so this returns a fresh empty list and getLocalPush
     * returns null for any id.
     */
    @Override
    @NonNull
    public MRGSList getAllLocalPushes() {
        return new MRGSList();
    }

    /**
     * Reports notifications as enabled without checking any system setting; isNotificationsEnabled
     * likewise returns true for every type.
     */
    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        return true;
    }

    @Override
    @NonNull
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate() {
        MRGSLog.d(TAG + " getLocalDelegate not supported for Facebook Cloud");
        return null;
    }

    @Override
    @NonNull
    public MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate() {
        MRGSLog.d(TAG + " getLocalGroupDelegate not supported for Facebook Cloud");
        return null;
    }

    @Override
    public MRGSPushNotification getLocalPush(int id) {
        return null;
    }

    @Override
    @NonNull
    public List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull Context context) {
        return Collections.emptyList();
    }

    @Override
    @NonNull
    public List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context) {
        return Collections.emptyList();
    }

    @Override
    @NonNull
    public MRGSNotificationPermissionListener getNotificationPermissionListener() {
        MRGSLog.d(TAG + " getNotificationPermissionListener not supported for Facebook Cloud");
        return null;
    }

    /**
     * This center keeps no settings object, so callers get null.
     */
    @Override
    public MRGSNotificationSettings getNotificationSettings() {
        return null;
    }

    @Override
    public MRGSPushNotificationHandler.OnShouldShowNotificationListener getOnShouldShowListener() {
        MRGSLog.d(TAG + " getOnShouldShowListener not supported for Facebook Cloud");
        return null;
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
        MRGSLog.d(TAG + " getRemoteDelegate not supported for Facebook Cloud");
        return null;
    }

    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
        return false;
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId) {
        return false;
    }

    @Override
    public boolean isNotificationsEnabled(int type) {
        return true;
    }

    /**
     * The outcome is only logged; a scheduling error in the response never reaches the code that
     * called addLocalPush.
     */
    @Override
    public void onCompleted(@NonNull GraphResponse response) {
        if (response.getError() != null) {
            MRGSLog.d(TAG + " addLocalPush error: " + response.getError());
        } else {
            MRGSLog.d(TAG + " addLocalPush succeed");
        }
    }

    /**
     * A scheduled push cannot be cancelled through this center; the call only logs.
     */
    @Override
    public void removeLocalPush(int id) {
        MRGSLog.d(TAG + " removeLocalPush not supported");
    }

    /**
     * No permission prompt is shown, and no listener is told of a result, since
     * setNotificationPermissionListener also discards its argument.
     */
    @Override
    public void requestNotificationsPermissions() {
        MRGSLog.d(TAG + " requestNotificationPermission not supported for Facebook Cloud");
    }

    /**
     * Delegates and listeners passed to these setters are discarded, so the matching getters keep
     * returning null.
     */
    @Override
    public void setLocalDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        MRGSLog.d(TAG + " setLocalDelegate not supported for Facebook Cloud");
    }

    @Override
    public void setLocalGroupDelegate(MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate) {
        MRGSLog.d(TAG + " setLocalGroupDelegate not supported for Facebook Cloud");
    }

    @Override
    public void setNotificationPermissionListener(MRGSNotificationPermissionListener listener) {
        MRGSLog.d(TAG + " setNotificationPermissionListener not supported for Facebook Cloud");
    }

    @Override
    public void setOnShouldShowListener(MRGSPushNotificationHandler.OnShouldShowNotificationListener listener) {
        MRGSLog.d(TAG + " setOnShouldShowListener not supported for Facebook Cloud");
    }

    @Override
    public void setRemoteDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        MRGSLog.d(TAG + " setRemoteDelegate not supported for Facebook Cloud");
    }
}
