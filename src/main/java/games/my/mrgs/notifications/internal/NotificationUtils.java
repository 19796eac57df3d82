/*
 * Builds the explicit Intent that carries a local notification's fields to
 * MRGSLocalNotificationReceiver as string-keyed extras. newLocalNotificationIntent is the only
 * public entry point. The private helpers supply a fallback title and turn Android resource ids in
 * the notification's custom-layout maps into resource entry names, which are then written as JSON
 * strings. Optional fields are written only when present, so a missing extra means the field was
 * not set.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.internal.utils.ResourcesUtils;

import java.util.Map;

final class NotificationUtils {

    private NotificationUtils() {
    }

    /**
     * Treats both the key and the value of each entry as resource ids and maps their entry names
     * to each other. For example, a key id whose entry name is "title" and a value id whose entry
     * name is "bg" become "title" -> "bg". An entry is dropped, with an error logged, when either
     * id has no entry name, so the result can be smaller than the input.
     */
    @NonNull
    private static MRGSMap convertAllIdsToResName(@NonNull Context context, @NonNull MRGSMap customMap) {
        // An empty map is returned as the same instance, not a new copy.
        if (customMap.isEmpty()) {
            return customMap;
        }

        MRGSMap web = new MRGSMap();
        for (Map.Entry item : customMap.entrySet()) {
            String key = ResourcesUtils.getResourceEntryName(context, convertDataToInteger(item.getKey()));
            if (key == null) {
                MRGSLog.error("MRGSNotification: Couldn't find view by id: " + item.getKey());
                continue;
            }
            String value = ResourcesUtils.getResourceEntryName(context, convertDataToInteger(item.getValue()));
            if (value == null) {
                MRGSLog.error("MRGSNotification: Couldn't find resources by id: " + item.getValue());
                continue;
            }
            web.put(key, value);
        }
        return web;
    }

    /**
     * An Integer is used as is and a decimal String such as "42" gives 42; any other type,
     * including null, gives 0. A non-numeric String makes Integer.parseInt throw
     * NumberFormatException, which propagates out of the converting loop and out of
     * newLocalNotificationIntent.
     */
    private static int convertDataToInteger(Object obj) {
        if (obj instanceof Integer) {
            return (int) obj;
        }

        if (obj instanceof String) {
            return Integer.parseInt((String) obj);
        }

        return 0;
    }

    /**
     * Works like convertAllIdsToResName but converts only the key; the value, such as the text for
     * that view, is copied unchanged.
     */
    @NonNull
    private static MRGSMap convertOnlyVieIdsToResName(@NonNull Context context, @NonNull MRGSMap customMap) {
        if (customMap.isEmpty()) {
            return customMap;
        }

        MRGSMap web = new MRGSMap();
        for (Map.Entry item : customMap.entrySet()) {
            String key = ResourcesUtils.getResourceEntryName(context, convertDataToInteger(item.getKey()));
            if (key == null) {
                MRGSLog.error("MRGSNotification: Couldn't find view by id: " + item.getKey());
                continue;
            }
            web.put(key, item.getValue());
        }
        return web;
    }

    /**
     * Uses the application's label when the notification has no title. The package name is kept
     * when the PackageManager is null or the package lookup throws NameNotFoundException.
     */
    @NonNull
    private static String getTitle(@NonNull Context context, @NonNull MRGSPushNotification notification) {
        String title = notification.getTitle();
        if (title != null) {
            return title;
        }
        title = context.getPackageName();
        try {
            final PackageManager pm = context.getPackageManager();
            if (pm != null) {
                title = pm
                        .getApplicationLabel(
                                pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        ).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MRGService", e.getMessage(), e);
        }
        return title;
    }

    /**
     * Each extra key here must match what the receiving side reads, so renaming one silently drops
     * that field. The three custom maps are read with size() and no null check, so their getters
     * must return non-null maps.
     */
    @NonNull
    public static Intent newLocalNotificationIntent(@NonNull Context context, @NonNull MRGSPushNotification localPush) {
        Intent intent = new Intent(context, MRGSLocalNotificationReceiver.class);
        intent.putExtra("MRGSNotificationId", localPush.getId());
        intent.putExtra("MRGSNotificationTitle", getTitle(context, localPush));
        intent.putExtra("MRGSNotificationMessage", localPush.getMessage());
        intent.putExtra("mrgs.notification.icon_small", localPush.getIcon());
        intent.putExtra("MRGSNotificationSound", localPush.getSound());
        intent.putExtra("MRGSNotificationBadgeNumber", localPush.getBadgeNumber());
        intent.putExtra("MRGSNotificationGroupId", localPush.getGroupId());
        intent.putExtra("MRGSNotificationGroupMessage", localPush.getGroupMessage());
        intent.putExtra("MRGSNotificationGroupTitle", localPush.getGroupTitle());
        intent.putExtra("MRGSLargeNotificationChannelVisibility", localPush.getVisibility());
        if (localPush.getLargeIcon() != null) {
            intent.putExtra("mrgs.notification.icon_large", localPush.getLargeIcon());
        }

        // The payload is stored as a JSON string; a null or empty payload adds no extra at all.
        MRGSMap developerPayload = localPush.getDeveloperPayload();
        if (developerPayload != null && !developerPayload.isEmpty()) {
            intent.putExtra("MRGSNotificationDeveloperPayload", developerPayload.asJsonString());
        }

        // The custom view is stored by entry name, not by numeric id; when the id has no entry
        // name the extra is left out.
        String viewId = ResourcesUtils.getResourceEntryName(context, localPush.getCustomViewId());
        if (viewId != null) {
            intent.putExtra("mrgs.notification.custom.view_id", viewId);
        }

        String groupCounterId = ResourcesUtils.getResourceEntryName(context, localPush.getCustomGroupCounterId());
        if (groupCounterId != null) {
            intent.putExtra("mrgs.notification.custom.group_counter_id", groupCounterId);
        }

        MRGSMap customImage = localPush.getCustomImage();
        if (customImage.size() > 0) {
            intent.putExtra("mrgs.notification.custom.image", convertAllIdsToResName(context, customImage).asJsonString());
        }

        MRGSMap customText = localPush.getCustomText();
        if (customText.size() > 0) {
            intent.putExtra("mrgs.notification.custom.text", convertAllIdsToResName(context, customText).asJsonString());
        }

        // Only the keys of this map are view ids, so only they are converted; the values pass
        // through as they are.
        MRGSMap customTextStrings = localPush.getCustomTextStrings();
        if (customTextStrings.size() > 0) {
            intent.putExtra("mrgs.notification.custom.text_strings", convertOnlyVieIdsToResName(context, customTextStrings).asJsonString());
        }

        if (localPush.getChannelId() != null) {
            intent.putExtra("MRGSLargeNotificationChannelId", localPush.getChannelId());
        }
        if (localPush.getChannelName() != null) {
            intent.putExtra("MRGSLargeNotificationChannelName", localPush.getChannelName());
        }
        if (localPush.getChannelGroupId() != null) {
            intent.putExtra("MRGSLargeNotificationChannelGroupId", localPush.getChannelGroupId());
        }
        if (localPush.getChannelGroupName() != null) {
            intent.putExtra("MRGSLargeNotificationChannelGroupName", localPush.getChannelGroupName());
        }

        return intent;
    }
}
