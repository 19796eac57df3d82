/*
 * Turns incoming data into Android notifications, from two sources: local notifications that
 * arrive as an Intent, and remote pushes that arrive as a string map holding an "aps" JSON object,
 * an integer "ref" and optional "params" JSON. makeLocal and makeRemote check through
 * MRGSNotificationCenter that the kind is enabled, then build a LocalNotification or
 * RemoteNotification whose constructor copies the payload into the fields of the shared abstract
 * base. Each show() first reports to a delegate, then asks canShowNotification, ensures the
 * channel group and then the channel exist, and posts the Notification made by
 * createNotificationBuilder. That builder calls back into the subclass for the click intent and
 * any custom RemoteViews layout. Local notifications are also recorded in
 * MRGSPushNotificationGrouping and may be posted as one inbox-style summary per group.
 */
package games.my.mrgs.notifications.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.utils.ResourcesUtils;
import games.my.mrgs.notifications.internal.utils.Utils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSResources;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    /**
     * Returns null instead of a notification when the center reports this kind disabled, so
     * callers must null-check before calling show().
     */
    static MRGSNotification makeLocal(@NonNull Context context, @NonNull Intent data) {
        if (!MRGSNotificationCenter.getInstance().isNotificationsEnabled(2)) {
            MRGSLog.d(TAG + " local notifications are disabled");
            return null;
        }

        return new LocalNotification(context, data);
    }

    /**
     * Returns null when the kind is disabled, when "aps" is absent, or when it does not parse as a
     * JSON object. Parsing it here means the RemoteNotification constructor can hand the parsed
     * map straight to analiseAps, whose parameter is non-null.
     */
    public static MRGSNotification makeRemote(@NonNull Context context, @NonNull Map<String, String> data) {
        if (!MRGSNotificationCenter.getInstance().isNotificationsEnabled(3)) {
            MRGSLog.d(TAG + " push notifications are disabled");
            return null;
        }

        Set<String> keys = data.keySet();
        MRGSLog.d(TAG + " keyset is: " + keys);

        String apsString = data.get(RemoteNotification.APS_KEY);
        if (apsString == null) {
            MRGSLog.d(String.format(TAG + " Receive push notification with wrong format: %s. Skip it.", data));
            return null;
        }
        MRGSMap aps = MRGSJson.mapWithString(apsString);
        if (aps == null) {
            MRGSLog.d(TAG + " Map with string " + apsString + " returns null. Skip it.");
            return null;
        }

        return new RemoteNotification(context, data);
    }

    /**
     * A server push: fields come from the "aps" object with defaults filled in, and icons,
     * vibration, visibility and an optional custom layout come from the "params" JSON.
     */
    private static class RemoteNotification extends MRGSNotification {
        private static final String TAG = RemoteNotification.class.getSimpleName() + ": ";

        private static final String APS_KEY = "aps";
        private static final String APS_TITLE_KEY = "title";
        private static final String APS_MESSAGE_KEY = "alert";
        private static final String APS_CHANNEL_ID_KEY = "channelid";
        private static final String APS_CHANNEL_NAME_KEY = "channelname";
        private static final String APS_CHANNEL_GROUP_ID_KEY = "channelgroupid";
        private static final String APS_CHANNEL_GROUP_NAME_KEY = "channelgroupname";
        private static final String APS_BADGE_KEY = "badge";
        private static final String APS_SOUND_KEY = "sound";
        private static final String NOTIFICATION_ID_KEY = "ref";
        private static final String PARAMS_KEY = "params";

        private static final String PARAMS_CUSTOM_NOTIFICATION_KEY = "custom_notification";
        private static final String PARAMS_CUSTOM_NOTIFICATION_LAYOUT_KEY = "layout";
        private static final String PARAMS_CUSTOM_NOTIFICATION_IMAGES_KEY = "images";
        private static final String PARAMS_CUSTOM_NOTIFICATION_TEXTS_KEY = "texts";

        private static final String PARAMS_SMALL_ICON_KEY = "icon";
        private static final String PARAMS_LARGE_ICON_KEY = "largeIcon";
        private static final String PARAMS_VIBRATE_KEY = "vibrate";
        private static final String PARAMS_VISIBILITY_KEY = "visibility";

        private static final String TITLE_TEMPLATE = "$TITLE$";
        private static final String MESSAGE_TEMPLATE = "$MESSAGE$";

        private static final String TYPE_DRAWABLE = "drawable";
        private static final String TYPE_MIPMAP = "mipmap";

        /**
         * Raw "params" JSON; kept as a string so it can be forwarded in the click Intent and
         * parsed again for the delegate and the preview.
         */
        private String developerPayloadJson = null;

        /**
         * The "custom_notification" object from params; when null, customContentView returns null
         * and the standard layout is used.
         */
        private MRGSMap customNotification = null;

        /**
         * Default icons are resolved before the payload is read so that icon names in params can
         * override them; lights are on for remote pushes.
         */
        RemoteNotification(@NonNull Context context, @NonNull Map<String, String> data) {
            super(context);
            this.enableLights = true;
            setUpDefaultsNotificationIcon();
            analiseData(data);
        }

        /**
         * An absent or empty title falls back to the application bundle name, and channel fields
         * fall back to the same defaults the base class declares. Example: {"alert":"Hi"} gives
         * title = bundle name, message "Hi", channelId "MRGS_DEFAULT_CHANNEL" and channelName
         * "Default".
         */
        private void analiseAps(@NonNull MRGSMap aps) {

            Object temp = aps.valueForKey(APS_TITLE_KEY);
            if (temp instanceof String && !"".equals(temp)) {
                title = (String) temp;
            } else {
                title = MRGSApplication.getInstance().getApplicationBundleName();
            }

            temp = aps.valueForKey(APS_MESSAGE_KEY);
            message = (temp != null) ? temp.toString() : null;

            temp = aps.valueForKey(APS_CHANNEL_ID_KEY);
            channelId = (temp != null) ? temp.toString() : "MRGS_DEFAULT_CHANNEL";

            temp = aps.valueForKey(APS_CHANNEL_NAME_KEY);
            channelName = (temp != null) ? temp.toString() : "Default";

            temp = aps.valueForKey(APS_CHANNEL_GROUP_ID_KEY);
            channelGroupId = (temp != null) ? temp.toString() : "MRGS_DEFAULT_CHANNEL_GROUP";

            temp = aps.valueForKey(APS_CHANNEL_GROUP_NAME_KEY);
            channelGroupName = (temp != null) ? temp.toString() : "Default";

            temp = aps.valueForKey(APS_BADGE_KEY);
            // Only a JSON integer sets the badge; any other type leaves the base default of 0, and
            // createNotificationBuilder applies a badge only when it is above 0.
            if (temp instanceof Integer) {
                badge = (int) temp;
            }

            temp = aps.valueForKey(APS_SOUND_KEY);
            sound = (temp != null) ? temp.toString() : null;
        }

        /**
         * The "ref" value becomes the notification id, which is also the id passed to notify and
         * the PendingIntent request code, so a later push with the same ref replaces the earlier
         * one.
         */
        private void analiseData(@NonNull Map<String, String> data) {
            notificationId = Integer.parseInt(data.get(NOTIFICATION_ID_KEY));
            analiseAps(MRGSJson.mapWithString(data.get(APS_KEY)));
            developerPayloadJson = data.get(PARAMS_KEY);
            if (developerPayloadJson != null) {
                analiseParams(MRGSJson.mapWithString(developerPayloadJson));
            }
        }

        /**
         * Each key is applied only when its value has the expected JSON type; a wrong type or
         * missing key keeps the value already set by the constructor or the base class.
         */
        private void analiseParams(MRGSMap params) {

            if (params != null) {

                // Getting small icon
                Object temp = params.valueForKey(PARAMS_SMALL_ICON_KEY);
                if (temp instanceof String && !"".equals(temp)) {
                    smallIcon = iconIdOrDefault((String) temp, smallIcon);
                }

                // Getting large icon
                temp = params.valueForKey(PARAMS_LARGE_ICON_KEY);
                if (temp instanceof String && !"".equals(temp)) {
                    largeIcon = iconIdOrDefault((String) temp, largeIcon);
                }

                // Getting vibrate param
                temp = params.valueForKey(PARAMS_VIBRATE_KEY);
                if (temp instanceof Boolean) {
                    shouldVibrate = (boolean) temp;
                }

                // Getting visibility param
                temp = params.valueForKey(PARAMS_VISIBILITY_KEY);
                if (temp instanceof Integer) {
                    visibility = (int) temp;
                }

                // Getting custom notification
                temp = params.get(PARAMS_CUSTOM_NOTIFICATION_KEY);
                customNotification = (MRGSMap) temp;
            }
        }

        /**
         * Drawable is searched first, then mipmap. An unknown name keeps the default icon.
         */
        private int iconIdOrDefault(@NonNull String name, int defaultId) {
            int iconId = ResourcesUtils.getDrawableOrMipmapId(context, name);
            return iconId != 0 ? iconId : defaultId;
        }

        /**
         * Looks up the configured push icon names as drawable first, then mipmap; if neither
         * resolves the id stays 0, and the builder then skips setSmallIcon and gets no large
         * bitmap.
         */
        private void setUpDefaultsNotificationIcon() {
            Resources res = context.getResources();
            String iconNameDef = MRGSNotificationCenter.getInstance().getPushIcon();
            smallIcon = res.getIdentifier(iconNameDef, TYPE_DRAWABLE, context.getPackageName());
            if (smallIcon == 0) {
                smallIcon = res.getIdentifier(iconNameDef, TYPE_MIPMAP, context.getPackageName());
            }
            iconNameDef = MRGSNotificationCenter.getInstance().getPushLargeIcon();
            largeIcon = res.getIdentifier(iconNameDef, TYPE_DRAWABLE, context.getPackageName());
            if (largeIcon == 0) {
                largeIcon = res.getIdentifier(iconNameDef, TYPE_MIPMAP, context.getPackageName());
            }
        }

        /**
         * The "images" object maps a view name inside the custom layout to a drawable name; a pair
         * is applied only when both names resolve to non-zero ids, so unknown names are silently
         * skipped.
         */
        private void withImages(RemoteViews customRemoteView, MRGSMap customNotification) {
            Object temp = customNotification.get(PARAMS_CUSTOM_NOTIFICATION_IMAGES_KEY);
            if (temp != null) {
                MRGSMap images = (MRGSMap) temp;
                for (Map.Entry<Object, Object> entry : images.entrySet()) {
                    String viewItemName = (String) entry.getKey();
                    String resName = (String) entry.getValue();

                    int viewItemId = MRGSResources.getViewIdByName(context, viewItemName);
                    int resId = MRGSResources.getDrawableIdByName(context, resName);
                    if (viewItemId != 0 && resId != 0) {
                        customRemoteView.setImageViewResource(viewItemId, resId);
                    }
                }
            }
        }

        /**
         * The "texts" object maps a view name to text; the placeholders "$TITLE$" and "$MESSAGE$"
         * are replaced by this push's title and message. Example:
         * {"header":"$TITLE$","body":"Tap"} puts the title in header and the literal "Tap" in
         * body.
         */
        private void withTexts(RemoteViews customRemoteView, MRGSMap customNotification) {
            Object temp = customNotification.get(PARAMS_CUSTOM_NOTIFICATION_TEXTS_KEY);
            if (temp != null) {
                MRGSMap texts = (MRGSMap) temp;
                for (Map.Entry<Object, Object> entry : texts.entrySet()) {
                    String viewItemName = (String) entry.getKey();
                    String data = (String) entry.getValue();

                    int viewItemId = MRGSResources.getViewIdByName(context, viewItemName);
                    if (viewItemId != 0) {
                        if (data.equals(TITLE_TEMPLATE)) {
                            customRemoteView.setTextViewText(viewItemId, title);
                        } else if (data.equals(MESSAGE_TEMPLATE)) {
                            customRemoteView.setTextViewText(viewItemId, message);
                        } else {
                            customRemoteView.setTextViewText(viewItemId, data);
                        }
                    }
                }
            }
        }

        /**
         * Runs on every received push, before the decision to display, so the delegate hears about
         * pushes that are never shown. The payload is an empty map when params is absent or
         * unparseable, and the last argument is false here while local notifications pass true.
         */
        @Override
        protected void callDelegate() {
            MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = MRGSPushNotificationHandler.getDelegate();
            if (delegate != null) {
                MRGSLog.d(TAG + " has delegate");
                MRGSMap payload = new MRGSMap();
                if (developerPayloadJson != null) {
                    try {
                        MRGSMap parsed = MRGSJson.mapWithString(developerPayloadJson);
                        if (parsed != null) {
                            payload = parsed;
                        }
                        MRGSLog.d(payload.asJsonString());
                    } catch (Exception e) {
                        MRGSLog.d(TAG + " can not decode developerPayload");
                    }
                }
                delegate.receivedNotification(
                        notificationId,
                        title,
                        message,
                        payload,
                        false);

            } else {
                MRGSLog.d(TAG + " delegate is null");
            }
        }

        /**
         * The extras use the same keys LocalNotification reads, so the click handler activity gets
         * title, message, id and payload in one format for both sources. SINGLE_TOP with CLEAR_TOP
         * reuses an existing handler activity at the top instead of stacking a new one.
         */
        @Override
        @NonNull
        protected PendingIntent contentIntent() {
            Intent notificationIntent = new Intent(context, MRGSGNotificationClickHandlerActivity.class);
            notificationIntent.putExtra(MRGS_NOTIFICATION_TITLE_KEY, title);
            notificationIntent.putExtra(MRGS_NOTIFICATION_MESSAGE_KEY, message);
            notificationIntent.putExtra(MRGS_NOTIFICATION_ID_KEY, notificationId);
            if (developerPayloadJson != null) {
                notificationIntent.putExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY, developerPayloadJson);
            }

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
            // request code; FLAG_IMMUTABLE exists only from API 23, hence the version check.
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag |= PendingIntent.FLAG_IMMUTABLE;
            }
            return PendingIntent.getActivity(
                    context,
                    notificationId,
                    notificationIntent,
                    flag);
        }

        /**
         * Describes this push to the should-show listener; icon ids are turned back into resource
         * entry names so the listener sees names rather than raw ids.
         */
        @Override
        @NonNull
        protected MRGSPushNotification createPushNotificationPreview() {
            MRGSPushNotification preview = MRGSPushNotification.create(
                    message, notificationId, new Date());
            preview.setTitle(title);
            preview.setIcon(ResourcesUtils.getResourceEntryName(context, smallIcon));
            preview.setLargeIcon(ResourcesUtils.getResourceEntryName(context, largeIcon));
            preview.setChannelId(channelId);
            preview.setChannelName(channelName);
            preview.setChannelGroupId(channelGroupId);
            preview.setChannelGroupName(channelGroupName);
            preview.setBadgeNumber(badge);
            preview.setSound(sound);
            preview.setVisibility(visibility);
            if (developerPayloadJson != null) {
                preview.setDeveloperPayload(MRGSJson.mapWithString(developerPayloadJson));
            }
            return preview;
        }

        /**
         * Returns null when there is no custom_notification object or its layout name does not
         * resolve, leaving the standard layout; the same RemoteViews is later used for both the
         * collapsed and the expanded view.
         */
        @Override
        protected RemoteViews customContentView() {
            RemoteViews customRemoteView = null;

            if (context != null && customNotification != null) {
                String layoutName = (String) customNotification.get(PARAMS_CUSTOM_NOTIFICATION_LAYOUT_KEY);
                int layoutId = MRGSResources.getLayoutByName(context, layoutName);
                if (layoutId == 0) {
                    return null;
                }
                customRemoteView = new RemoteViews(context.getPackageName(), layoutId);
                withImages(customRemoteView, customNotification);
                withTexts(customRemoteView, customNotification);
            }

            return customRemoteView;
        }

        /**
         * Order matters: delegate first, then the show decision, then the runtime permission
         * check, and the channel group is created before the channel because the channel is
         * assigned to that group id.
         */
        @Override
        public void show() {
            callDelegate();
            if (!canShowNotification(true)) {
                MRGSLog.d(TAG + " App is active. Server push will not be shown.");
                return;
            }

            if (!Utils.isPostNotificationsGranted(context)) {
                MRGSLog.d(TAG + " Skip showing notification, cause notification permission is not granted.");
                return;
            }

            createChannelGroupIfNeeded();
            createChannelIfNeeded();
            NotificationManagerCompat.from(context).notify(notificationId, createNotification());
        }
    }

    /**
     * A locally scheduled notification read from Intent extras; it supports both current
     * name-based extras and older extras holding raw resource ids, and it joins numbered groups
     * that can collapse into one summary.
     */
    private static class LocalNotification extends MRGSNotification {
        private static final String TAG = LocalNotification.class.getSimpleName();

        private static final String MRGS_NOTIFICATION_IS_LOCAL = "MRGSNotificationIsLocal";

        /**
         * Offset added to notificationId for the click PendingIntent request code, e.g. id 5 uses
         * 1005, keeping it apart from a remote push whose ref is 5.
         */
        private static final int REQUEST_CODE_BASE = 1000;

        /**
         * The scheduling Intent, kept after construction because the custom view and delete
         * methods read further extras from it at build time.
         */
        @NonNull
        private final Intent data;

        /**
         * Group number shared by related local notifications; 0 when the extra is absent, and also
         * used as the delete PendingIntent request code.
         */
        private int notificationGroupId = 0;
        /**
         * View id of a counter TextView in the custom layout; non-zero switches group display from
         * an inbox summary to the custom layout with a count.
         */
        private int customGroupCounterId = 0;
        private String groupTitle;
        private String groupMessage;

        private String developerPayloadJson;
        /**
         * Never null after construction: an empty map stands in when the payload extra is absent
         * or does not parse.
         */
        @NonNull
        private MRGSMap developerPayload;

        private static final String EXTRA_GROUP_ID = "group_id";

        /**
         * Local notifications default to no lights and no vibration, and the extras read
         * afterwards do not change these two flags.
         */
        private LocalNotification(@NonNull Context context, @NonNull Intent data) {
            super(context);
            this.data = data;
            enableLights = false;
            shouldVibrate = false;
            analiseData();
        }

        /**
         * Channel fields keep the base defaults when their extras are absent; visibility falls
         * back to DEFAULT_VISIBILITY so no visibility is applied.
         */
        private void analiseData() {
            notificationId = data.getIntExtra(
                    MRGS_NOTIFICATION_ID_KEY, 0);
            notificationGroupId = data.getIntExtra(
                    MRGS_NOTIFICATION_GROUP_ID_KEY, 0);
            title = data.getStringExtra(
                    MRGS_NOTIFICATION_TITLE_KEY);
            message = data.getStringExtra(
                    MRGS_NOTIFICATION_MESSAGE_KEY);

            String str = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_ID_KEY);
            if (str != null) {
                channelId = str;
            }

            str = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_NAME_KEY);
            if (str != null) {
                channelName = str;
            }

            str = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_GROUP_ID_KEY);
            if (str != null) {
                channelGroupId = str;
            }

            str = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_GROUP_NAME_KEY);
            if (str != null) {
                channelGroupName = str;
            }

            visibility = data.getIntExtra(
                    MRGS_NOTIFICATION_CHANNEL_VISIBILITY_KEY,
                    DEFAULT_VISIBILITY);

            // A name-based icon extra wins over the old integer-id extra; if the name key is
            // present but empty, the icon stays 0 rather than reading the old key.
            if (data.hasExtra(MRGS_NOTIFICATION_ICON_SMALL_KEY)) {
                String smallIconName = data.getStringExtra(
                        MRGS_NOTIFICATION_ICON_SMALL_KEY);
                if (MRGSStringUtils.isNotEmpty(smallIconName)) {
                    smallIcon = ResourcesUtils.getDrawableOrMipmapId(context, smallIconName);
                }
            } else {
                smallIcon = data.getIntExtra(
                        MRGS_OLD_NOTIFICATION_SMALL_ICON_KEY, 0);
            }

            if (data.hasExtra(MRGS_NOTIFICATION_ICON_LARGE_KEY)) {
                String largeIconName = data.getStringExtra(
                        MRGS_NOTIFICATION_ICON_LARGE_KEY);
                if (MRGSStringUtils.isNotEmpty(largeIconName)) {
                    largeIcon = ResourcesUtils.getDrawableOrMipmapId(context, largeIconName);
                }
            } else {
                largeIcon = data.getIntExtra(
                        MRGS_OLD_NOTIFICATION_LARGE_ICON_KEY, 0);
            }

            sound = data.getStringExtra(
                    MRGS_NOTIFICATION_SOUND_KEY);
            groupTitle = data.getStringExtra(
                    MRGS_NOTIFICATION_GROUP_TITLE_KEY);
            groupMessage = data.getStringExtra(
                    MRGS_NOTIFICATION_GROUP_MESSAGE_KEY);
            badge = data.getIntExtra(
                    MRGS_NOTIFICATION_BADGE_KEY, 0);

            // Same rule as the icons: a counter view name is resolved to an id, otherwise the old
            // extra is read as a raw id, defaulting to 0.
            if (data.hasExtra(MRGS_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY)) {
                String customGroupCounterName = data.getStringExtra(
                        MRGS_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY);
                if (MRGSStringUtils.isNotEmpty(customGroupCounterName)) {
                    customGroupCounterId = ResourcesUtils.getViewId(context, customGroupCounterName);
                }
            } else {
                customGroupCounterId = data.getIntExtra(MRGS_OLD_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY, 0);
            }

            developerPayloadJson = data.getStringExtra(
                    MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY);
            MRGSMap payload = null;
            if (developerPayloadJson != null) {
                payload = MRGSJson.mapWithString(developerPayloadJson);
            }
            developerPayload = (payload == null) ? new MRGSMap() : payload;
        }

        /**
         * With a counter view configured, the group is shown as a normal notification whose custom
         * layout carries the count. Otherwise an InboxStyle summary uses groupTitle and
         * groupMessage and lists the group's stored messages; wrapping the builder makes
         * InboxStyle replace the BigTextStyle set by createNotificationBuilder.
         */
        private Notification createGroupNotification() {
            if (customGroupCounterId != 0) {
                return createNotification();
            }

            NotificationCompat.Builder builder = createNotificationBuilder(groupTitle, groupMessage);
            NotificationCompat.InboxStyle groupNotificationStyle = new NotificationCompat.InboxStyle(builder);

            int notificationsInGroupCount = 0;
            int moreMessagesCount = 0;
            List<String> groupMessages = MRGSPushNotificationGrouping.instance(context).getGroupMessages(notificationGroupId);
            // At most six lines are listed: the check is made before incrementing, so counts 0 to
            // 5 are added. Example: eight messages give six lines and moreMessagesCount 2, shown
            // as "+2 more".
            for (String message : groupMessages) {
                if (notificationsInGroupCount > 5) {
                    moreMessagesCount++;
                } else {
                    groupNotificationStyle.addLine(message);
                }
                notificationsInGroupCount++;
            }
            if (moreMessagesCount > 0) {
                groupNotificationStyle.setSummaryText("+" + moreMessagesCount + " more");
            }

            Notification groupNotification = groupNotificationStyle.build();
            groupNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            return groupNotification;
        }

        /**
         * Older path where the layout and the view keys are raw resource ids taken straight from
         * the extras instead of resource names.
         */
        @Deprecated
        private RemoteViews customContentViewByIds() {
            RemoteViews customRemoteView = null;
            int customViewId = data.getIntExtra(MRGS_OLD_NOTIFICATION_CUSTOM_VIEW_ID_KEY, 0);
            if (customViewId != 0) {
                customRemoteView = new RemoteViews(context.getPackageName(), customViewId);
                withImagesByIds(customRemoteView);
                withTextsByIds(customRemoteView);
                withCountsByIds(customRemoteView);
            }
            return customRemoteView;
        }

        /**
         * Resolves the layout by name at show time and returns null when the name is empty or
         * unknown, leaving the standard layout. Texts from string resources are applied before
         * literal strings, so a view named in both ends up with the literal text.
         */
        private RemoteViews customContentViewByNames() {
            String viewName = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_VIEW_ID_KEY);
            if (MRGSStringUtils.isEmpty(viewName)) {
                return null;
            }

            int customViewId = ResourcesUtils.getLayoutId(context, viewName);
            if (customViewId == 0) {
                return null;
            }

            RemoteViews customRemoteView = new RemoteViews(context.getPackageName(), customViewId);
            withImagesByNames(customRemoteView);
            withTextsByNames(customRemoteView);
            withStringsByNames(customRemoteView);
            withCountsByIds(customRemoteView);
            return customRemoteView;
        }

        /**
         * Broadcast when the user dismisses the notification, carrying the group id. Its request
         * code is the group id, so all notifications of one group share it, and
         * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for that group.
         */
        private PendingIntent deleteIntent() {
            Intent intent = new Intent(context, MRGSDeleteNotificationReceiver.class);
            intent.putExtra(EXTRA_GROUP_ID, notificationGroupId);

            int flag = PendingIntent.FLAG_CANCEL_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag |= PendingIntent.FLAG_IMMUTABLE;
            }
            return PendingIntent.getBroadcast(
                    context,
                    notificationGroupId,
                    intent,
                    flag);
        }

        /**
         * Shows the number of stored messages in the counter view when the group holds more than
         * one, e.g. 3 messages display "3"; with one or none the counter is hidden with GONE.
         */
        private void withCountsByIds(@NonNull RemoteViews customRemoteView) {
            if (customGroupCounterId != 0) {
                List<String> groupMessages = MRGSPushNotificationGrouping.instance(context).getGroupMessages(notificationGroupId);
                final int groupSize = groupMessages.size();
                if (groupSize > 1) {
                    customRemoteView.setTextViewText(customGroupCounterId, String.valueOf(groupSize));
                    customRemoteView.setViewVisibility(customGroupCounterId, View.VISIBLE);
                } else {
                    customRemoteView.setViewVisibility(customGroupCounterId, View.GONE);
                }
            }
        }

        /**
         * Keys of the JSON object are view ids written as decimal strings and values are drawable
         * ids as numbers; no lookup is done, so the ids must be valid in the current build of the
         * app.
         */
        @Deprecated
        private void withImagesByIds(@NonNull RemoteViews customRemoteView) {
            String imagesData = data.getStringExtra(MRGS_OLD_NOTIFICATION_CUSTOM_IMAGE_KEY);
            if (!TextUtils.isEmpty(imagesData)) {
                MRGSMap images = MRGSJson.mapWithString(imagesData);
                for (Map.Entry<Object, Object> entry : images.entrySet()) {
                    int viewItemId = Integer.parseInt((String) entry.getKey());
                    int resId = (int) entry.getValue();
                    customRemoteView.setImageViewResource(viewItemId, resId);
                }
            }
        }

        /**
         * Keys are view names and values drawable names; an entry whose view or drawable does not
         * resolve is skipped and the loop continues.
         */
        private void withImagesByNames(@NonNull RemoteViews customRemoteView) {
            String imagesData = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_IMAGE_KEY);
            if (MRGSStringUtils.isEmpty(imagesData)) {
                return;
            }

            HashMap images = MRGSJson.mapWithString(imagesData);
            if (images == null || images.isEmpty()) {
                return;
            }
            for (Map.Entry entry : (Set<Map.Entry>) images.entrySet()) {
                String viewName = (String) entry.getKey();
                int viewItemId = ResourcesUtils.getViewId(context, viewName);
                if (viewItemId == 0) {
                    continue;
                }

                String drawableName = (String) entry.getValue();
                int resId = ResourcesUtils.getDrawableId(context, drawableName);
                if (resId == 0) {
                    continue;
                }

                customRemoteView.setImageViewResource(viewItemId, resId);
            }
        }

        /**
         * Values are literal texts put into the named views.
         */
        private void withStringsByNames(@NonNull RemoteViews customRemoteView) {
            String textsData = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY);
            if (MRGSStringUtils.isEmpty(textsData)) {
                return;
            }

            HashMap texts = MRGSJson.mapWithString(textsData);
            if (texts == null || texts.isEmpty()) {
                return;
            }

            for (Map.Entry entry : (Set<Map.Entry>) texts.entrySet()) {
                String viewName = (String) entry.getKey();
                int viewItemId = ResourcesUtils.getViewId(context, viewName);
                if (viewItemId == 0) {
                    return;
                }

                String text = (String) entry.getValue();
                customRemoteView.setTextViewText(viewItemId, text);
            }
        }

        /**
         * The first extra maps view ids to string resource ids, resolved through
         * Resources.getString; the second maps view ids to literal text and is applied after, so
         * it wins for a view present in both.
         */
        @Deprecated
        private void withTextsByIds(@NonNull RemoteViews customRemoteView) {
            String textsData = data.getStringExtra(MRGS_OLD_NOTIFICATION_CUSTOM_TEXT_KEY);
            if (!TextUtils.isEmpty(textsData)) {
                MRGSMap texts = MRGSJson.mapWithString(textsData);
                for (Map.Entry<Object, Object> entry : texts.entrySet()) {
                    int viewItemId = Integer.parseInt((String) entry.getKey());
                    String text = context.getResources().getString((int) entry.getValue());
                    customRemoteView.setTextViewText(viewItemId, text);
                }
            }

            textsData = data.getStringExtra(MRGS_OLD_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY);
            if (!TextUtils.isEmpty(textsData)) {
                MRGSMap texts = MRGSJson.mapWithString(textsData);
                for (Map.Entry<Object, Object> entry : texts.entrySet()) {
                    int viewItemId = Integer.parseInt((String) entry.getKey());
                    String text = (String) entry.getValue();
                    customRemoteView.setTextViewText(viewItemId, text);
                }
            }
        }

        /**
         * Values are string resource names looked up and resolved through the context, so the text
         * follows the device locale.
         */
        private void withTextsByNames(@NonNull RemoteViews customRemoteView) {
            String textsData = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_TEXT_KEY);
            if (MRGSStringUtils.isEmpty(textsData)) {
                return;
            }

            HashMap texts = MRGSJson.mapWithString(textsData);
            if (texts == null || texts.isEmpty()) {
                return;
            }

            for (Map.Entry entry : (Set<Map.Entry>) texts.entrySet()) {
                String viewName = (String) entry.getKey();
                int viewItemId = ResourcesUtils.getViewId(context, viewName);
                if (viewItemId == 0) {
                    return;
                }

                String stringName = (String) entry.getValue();
                int stringId = ResourcesUtils.getStringId(context, stringName);
                if (stringId == 0) {
                    return;
                }

                String text = context.getString(stringId);
                customRemoteView.setTextViewText(viewItemId, text);
            }
        }

        /**
         * Uses the local delegate from the notification center, separate from the push delegate,
         * and passes true as the last argument where remote pushes pass false.
         */
        @Override
        protected void callDelegate() {
            MRGSPushNotificationHandler.MRGSPushNotificationDelegate localDelegate =
                    MRGSNotificationCenter.getInstance().getLocalDelegate();
            if (localDelegate != null) {
                localDelegate.receivedNotification(
                        notificationId,
                        title,
                        message,
                        developerPayload,
                        true);
            }
        }

        /**
         * Besides the fields remote pushes send, adds the group id and a local marker so the click
         * handler can tell the two sources apart.
         */
        @Override
        @NonNull
        protected PendingIntent contentIntent() {
            Intent notificationIntent = new Intent(context, MRGSGNotificationClickHandlerActivity.class);
            notificationIntent.putExtra(MRGS_NOTIFICATION_TITLE_KEY, title);
            notificationIntent.putExtra(MRGS_NOTIFICATION_MESSAGE_KEY, message);
            notificationIntent.putExtra(MRGS_NOTIFICATION_ID_KEY, notificationId);
            notificationIntent.putExtra(MRGS_NOTIFICATION_GROUP_ID_KEY, notificationGroupId);
            notificationIntent.putExtra(MRGS_NOTIFICATION_IS_LOCAL, true);
            if (developerPayloadJson != null) {
                notificationIntent.putExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY, developerPayloadJson);
            }

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int requestCode = notificationId + REQUEST_CODE_BASE;
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag |= PendingIntent.FLAG_IMMUTABLE;
            }
            return PendingIntent.getActivity(
                    context,
                    requestCode,
                    notificationIntent,
                    flag);
        }

        /**
         * Unlike the remote preview, the payload is the map parsed once at construction and is
         * always non-null.
         */
        @Override
        @NonNull
        protected MRGSPushNotification createPushNotificationPreview() {
            MRGSPushNotification preview = MRGSPushNotification.create(
                    message, notificationId, new Date());
            preview.setTitle(title);
            preview.setIcon(ResourcesUtils.getResourceEntryName(context, smallIcon));
            preview.setLargeIcon(ResourcesUtils.getResourceEntryName(context, largeIcon));
            preview.setChannelId(channelId);
            preview.setChannelName(channelName);
            preview.setChannelGroupId(channelGroupId);
            preview.setChannelGroupName(channelGroupName);
            preview.setBadgeNumber(badge);
            preview.setSound(sound);
            preview.setVisibility(visibility);
            preview.setDeveloperPayload(developerPayload);
            return preview;
        }

        /**
         * The name-based layout key takes precedence; the old id-based key is consulted only when
         * the new one is absent, and neither present means the standard layout.
         */
        @Override
        protected RemoteViews customContentView() {
            if (data.hasExtra(MRGS_NOTIFICATION_CUSTOM_VIEW_ID_KEY)) {
                return customContentViewByNames();
            } else if (data.hasExtra(MRGS_OLD_NOTIFICATION_CUSTOM_VIEW_ID_KEY)) {
                return customContentViewByIds();
            }
            return null;
        }

        /**
         * Any failure is logged rather than thrown, and removeLocalPush runs afterwards in every
         * case, whether the notification was posted, suppressed or failed.
         */
        @Override
        public void show() {
            try {
                callDelegate();
                if (canShowNotification(false)) {
                    createChannelGroupIfNeeded();
                    createChannelIfNeeded();

                    // The message is added to its group before the visibility check, so the new
                    // message is counted and appears in the summary.
                    MRGSPushNotificationGrouping grouping = MRGSPushNotificationGrouping.instance(context);
                    grouping.add(notificationGroupId, notificationId, developerPayload, message);
                    // A visible group is posted under the id the grouping store assigns to it, so
                    // each update replaces the previous summary; otherwise the notification is
                    // posted under its own id.
                    if (grouping.isGroupVisible(notificationGroupId)) {
                        Notification groupNotification = createGroupNotification();
                        groupNotification.deleteIntent = deleteIntent();
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                                .NOTIFICATION_SERVICE);
                        notificationManager.notify(grouping.getNotificationId(notificationGroupId), groupNotification);
                    } else {
                        Notification notification = createNotification();
                        notification.deleteIntent = deleteIntent();
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                                .NOTIFICATION_SERVICE);
                        notificationManager.notify(notificationId, notification);
                    }
                    // Counted only when a notification was actually posted, with the notification
                    // id as the last argument.
                    MRGSMetrics.addMetric(
                            MRGSMetrics.NOTIFICATION_SHOW,
                            1,
                            0,
                            notificationId);
                    MRGSLog.d(TAG + " showNotification");
                } else {
                    MRGSLog.d(TAG + " App is active. Local push will not be shown.");
                }

            } catch (Throwable e) {
                MRGSLog.error(e);
            }

            MRGSNotificationCenter.getInstance().removeLocalPush(notificationId);
        }

    }

    /**
     * Shared state and building steps for both notification kinds. Subclasses fill the protected
     * fields in their constructors and supply the delegate call, click intent, custom layout and
     * preview; the final methods here decide visibility, create channels and assemble the
     * Notification.
     */
    public abstract static class MRGSNotification {

        private static final String TAG = MRGSNotification.class.getSimpleName();

        protected Context context;

        protected String message;
        /**
         * Used as the notify id for single notifications and as the basis of click PendingIntent
         * request codes.
         */
        protected int notificationId;
        /**
         * Keys marked deprecated carry raw resource ids; the matching newer keys carry resource
         * names resolved at show time.
         */
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_SMALL_ICON_KEY = "MRGSNotificationIcon";
        static final String MRGS_NOTIFICATION_ICON_SMALL_KEY = "mrgs.notification.icon_small";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_LARGE_ICON_KEY = "MRGSLargeNotificationIcon";
        static final String MRGS_NOTIFICATION_ICON_LARGE_KEY = "mrgs.notification.icon_large";

        static final String MRGS_NOTIFICATION_TITLE_KEY = "MRGSNotificationTitle";
        static final String MRGS_NOTIFICATION_MESSAGE_KEY = "MRGSNotificationMessage";

        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_VIEW_ID_KEY = "MRGSNotificationCustomViewId";
        static final String MRGS_NOTIFICATION_CUSTOM_VIEW_ID_KEY = "mrgs.notification.custom.view_id";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_IMAGE_KEY = "MRGSNotificationCustomImage";
        static final String MRGS_NOTIFICATION_CUSTOM_IMAGE_KEY = "mrgs.notification.custom.image";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_TEXT_KEY = "MRGSNotificationCustomText";
        static final String MRGS_NOTIFICATION_CUSTOM_TEXT_KEY = "mrgs.notification.custom.text";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY = "MRGSNotificationCustomTextStrings";
        static final String MRGS_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY = "mrgs.notification.custom.text_strings";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY =
                "MRGSNotificationCustomGroupCounterId";
        static final String MRGS_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY = "mrgs.notification.custom.group_counter_id";

        static final String MRGS_NOTIFICATION_ID_KEY = "MRGSNotificationId";
        static final String MRGS_NOTIFICATION_GROUP_TITLE_KEY = "MRGSNotificationGroupTitle";
        static final String MRGS_NOTIFICATION_GROUP_MESSAGE_KEY = "MRGSNotificationGroupMessage";
        static final String MRGS_NOTIFICATION_GROUP_ID_KEY = "MRGSNotificationGroupId";
        static final String MRGS_NOTIFICATION_BADGE_KEY = "MRGSNotificationBadgeNumber";
        static final String MRGS_NOTIFICATION_SOUND_KEY = "MRGSNotificationSound";
        static final String MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY = "MRGSNotificationDeveloperPayload";

        /**
         * Channel extras keys, read by LocalNotification when it parses its Intent.
         */
        static final String MRGS_NOTIFICATION_CHANNEL_ID_KEY = "MRGSLargeNotificationChannelId";
        static final String MRGS_NOTIFICATION_CHANNEL_NAME_KEY = "MRGSLargeNotificationChannelName";
        static final String MRGS_NOTIFICATION_CHANNEL_GROUP_ID_KEY = "MRGSLargeNotificationChannelGroupId";
        static final String MRGS_NOTIFICATION_CHANNEL_GROUP_NAME_KEY = "MRGSLargeNotificationChannelGroupName";
        static final String MRGS_NOTIFICATION_CHANNEL_VISIBILITY_KEY = "MRGSLargeNotificationChannelVisibility";

        @NonNull
        protected String channelId = "MRGS_DEFAULT_CHANNEL";
        @NonNull
        protected String channelName = "Default";
        @NonNull
        protected String channelGroupId = "MRGS_DEFAULT_CHANNEL_GROUP";
        @NonNull
        protected String channelGroupName = "Default";
        /**
         * Non-null by annotation only; both subclasses assign it in their constructors.
         */
        @NonNull
        protected String title;
        protected int badge = 0;
        protected String sound = null;
        protected boolean enableLights = true;
        protected boolean shouldVibrate = true;
        /**
         * Sentinel meaning "leave the builder's visibility untouched"; it is outside the
         * platform's visibility values of -1, 0 and 1.
         */
        protected static final int DEFAULT_VISIBILITY = -1000;
        protected int visibility = DEFAULT_VISIBILITY;
        protected int smallIcon = 0;
        protected int largeIcon = 0;

        /**
         * Private, so only classes nested in NotificationHelper can extend it.
         */
        private MRGSNotification(@NonNull Context context) {
            this.context = context;
        }

        protected abstract void callDelegate();

        @NonNull
        protected abstract PendingIntent contentIntent();

        protected abstract RemoteViews customContentView();

        @NonNull
        protected abstract MRGSPushNotification createPushNotificationPreview();

        /**
         * A registered listener overrides the default rule and gets a preview plus a flag that is
         * true for local notifications, hence the negation. Without a listener a notification is
         * shown only while the app is not active.
         */
        protected final boolean canShowNotification(boolean isRemote) {
            MRGSPushNotificationHandler.OnShouldShowNotificationListener onShouldShowListener =
                    MRGSNotificationCenter.getInstance().getOnShouldShowListener();
            if (onShouldShowListener != null) {
                return onShouldShowListener.onShouldShowNotification(
                        createPushNotificationPreview(),
                        !isRemote);
            }
            return !MRGService.getInstance().isAppActive();
        }

        /**
         * Must run before createChannelIfNeeded, because the new channel is attached to
         * channelGroupId.
         */
        protected final void createChannelGroupIfNeeded() {
            MRGSNotificationCenter notificationCenter = MRGSNotificationCenter.getInstance();
            if (!notificationCenter.isNotificationGroupExists(context, channelGroupId)) {
                MRGSNotificationChannelGroup channelGroup =
                        new MRGSNotificationChannelGroup(channelGroupId, channelGroupName);
                notificationCenter.createNotificationChannelGroup(context, channelGroup);
                MRGSLog.d(TAG + " notification group created: " + channelGroupId);
            } else {
                MRGSLog.d(TAG + " notification group exists: " + channelGroupId);
            }
        }

        /**
         * Lights, vibration and sound are applied only when this call creates the channel; a
         * channel that already exists is left as it is, so later notifications on the same channel
         * id do not change its settings.
         */
        protected final void createChannelIfNeeded() {
            MRGSNotificationCenter notificationCenter = MRGSNotificationCenter.getInstance();
            if (!notificationCenter.isNotificationChannelExists(context, channelId)) {
                MRGSNotificationChannel channel =
                        new MRGSNotificationChannel(channelId, channelName);
                channel.setGroup(channelGroupId);
                channel.enableLights(enableLights);
                channel.enableVibration(shouldVibrate);
                if (!MRGSStringUtils.isEmpty(sound)) {
                    channel.setSound(sound);
                }

                notificationCenter.createNotificationChannel(context, channel);
                MRGSLog.d(TAG + " notification channel created: " + channelId);
            } else {
                MRGSLog.d(TAG + " notification channel exists: " + channelId);
            }
        }

        /**
         * Uses the notification's own title and message; the group summary instead calls
         * createNotificationBuilder with the group title and message.
         */
        @NonNull
        protected final Notification createNotification() {
            return createNotificationBuilder(title, message).build();
        }

        /**
         * The title and message are parameters so group summaries can reuse everything else.
         * contentIntent and customContentView are called on every build, so both subclasses'
         * current fields are read at this point.
         */
        @NonNull
        protected final NotificationCompat.Builder createNotificationBuilder(String title, String message) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setTicker(title);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setContentIntent(contentIntent());

            // Dismisses the notification when the user taps it.
            notificationBuilder.setAutoCancel(true);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            notificationBuilder.setStyle(bigTextStyle);

            if (smallIcon != 0) {
                notificationBuilder.setSmallIcon(smallIcon);
            }

            // decodeResource yields null when largeIcon does not refer to a decodable image,
            // including when it is still 0, and then no large icon is set.
            Resources res = context.getResources();
            Bitmap notificationIconBitmap = BitmapFactory.decodeResource(res, largeIcon);
            if (notificationIconBitmap != null) {
                notificationBuilder.setLargeIcon(notificationIconBitmap);
            }

            if (badge > 0) {
                notificationBuilder.setNumber(badge);
            }

            int defaults = 0;
            if (shouldVibrate) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }

            setVisibility(notificationBuilder, visibility);

            if (sound == null || sound.equals("default")) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
            }
            // Defaults are combined into one value and set once, after both the vibration and
            // sound decisions.
            notificationBuilder.setDefaults(defaults);

            // The same custom RemoteViews serves as both collapsed and expanded content.
            RemoteViews customRemoteView = customContentView();
            if (customRemoteView != null) {
                notificationBuilder.setCustomContentView(customRemoteView);
                notificationBuilder.setCustomBigContentView(customRemoteView);
            }

            // Runs last so the copy built for the lock screen carries every setting applied above.
            setPublicVersion(notificationBuilder, visibility);

            return notificationBuilder;
        }

        public abstract void show();

        /**
         * For public visibility, the notification built from the builder's current state becomes
         * its own public version, so the full content appears on the lock screen.
         */
        private void setPublicVersion(
                @NonNull NotificationCompat.Builder builder, int visibility) {
            if (visibility == Notification.VISIBILITY_PUBLIC) {
                Notification publicVersion = builder.build();
                builder.setPublicVersion(publicVersion);
            }
        }

        /**
         * Skips the call for DEFAULT_VISIBILITY, leaving NotificationCompat's default visibility
         * in place.
         */
        private void setVisibility(
                @NonNull NotificationCompat.Builder builder, int visibility) {
            if (visibility != DEFAULT_VISIBILITY) {
                builder.setVisibility(visibility);
            }
        }

        public int getNotificationId() {
            return notificationId;
        }
    }
}
