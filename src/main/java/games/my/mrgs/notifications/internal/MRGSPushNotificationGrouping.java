package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The local notifications shown in each group, oldest first, kept in preferences so that an alarm
 * firing in a new process still finds the group. Group 0 means "not grouped" and holds nothing. A
 * group with more than one notification is shown as one summary, posted under the id of its first
 * notification so that it replaces that one.
 */
final class MRGSPushNotificationGrouping {

    private static final String PREFERENCES_NAME = "MRGSPushNotificationGrouping";
    private static final String KEY_ID = "id";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_PAYLOAD = "payload";

    private static MRGSPushNotificationGrouping instance;

    @NonNull
    private final SharedPreferences preferences;

    private MRGSPushNotificationGrouping(@NonNull Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    static synchronized MRGSPushNotificationGrouping instance(@NonNull Context context) {
        if (instance == null) {
            instance = new MRGSPushNotificationGrouping(context.getApplicationContext());
        }
        return instance;
    }

    synchronized void add(int groupId, int notificationId, MRGSMap payload, String message) {
        if (groupId <= 0) {
            return;
        }
        MRGSList members = members(groupId);
        members.add(new MRGSMap(KEY_ID, notificationId).addObject(KEY_MESSAGE, message).addObject(KEY_PAYLOAD, payload));
        preferences.edit().putString(String.valueOf(groupId), new JSONArray(members).toString()).apply();
    }

    synchronized boolean isGroupVisible(int groupId) {
        return members(groupId).size() > 1;
    }

    synchronized int getNotificationId(int groupId) {
        List<Integer> ids = getGroupIds(groupId);
        return ids.isEmpty() ? 0 : ids.get(0);
    }

    @NonNull
    synchronized List<String> getGroupMessages(int groupId) {
        List<String> messages = new ArrayList<>();
        for (Object member : members(groupId)) {
            messages.add((String) ((MRGSMap) member).get(KEY_MESSAGE));
        }
        return messages;
    }

    @NonNull
    synchronized List<Integer> getGroupIds(int groupId) {
        List<Integer> ids = new ArrayList<>();
        for (Object member : members(groupId)) {
            ids.add(((Number) ((MRGSMap) member).get(KEY_ID)).intValue());
        }
        return ids;
    }

    @NonNull
    synchronized List<MRGSMap> getGroupPayloads(int groupId) {
        List<MRGSMap> payloads = new ArrayList<>();
        for (Object member : members(groupId)) {
            payloads.add((MRGSMap) ((MRGSMap) member).get(KEY_PAYLOAD, new MRGSMap()));
        }
        return payloads;
    }

    synchronized void remove(int groupId) {
        preferences.edit().remove(String.valueOf(groupId)).apply();
    }

    /**
     * Takes the app's notifications off the tray and forgets every group.
     */
    synchronized void clearAll(@NonNull Context context) {
        NotificationManagerCompat.from(context).cancelAll();
        preferences.edit().clear().apply();
    }

    @NonNull
    private MRGSList members(int groupId) {
        MRGSList members = MRGSJson.listWithString(preferences.getString(String.valueOf(groupId), null));
        return members != null ? members : new MRGSList();
    }
}
