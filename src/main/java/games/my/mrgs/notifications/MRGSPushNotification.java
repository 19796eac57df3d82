package games.my.mrgs.notifications;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.notifications.internal.NotificationCenterImpl;
import games.my.mrgs.utils.MRGSJson;

import java.util.Date;

/**
 * A local notification as the game schedules it, or the preview of one about to be shown. Its date
 * is kept in Unix seconds: getDate().getTime() is the second the notification is due. Icons and
 * the sound are resource names, the custom view and its maps hold resource ids. getJson and
 * create(String) carry every field, so a stored notification comes back whole after a restart.
 */
public class MRGSPushNotification {
    /**
     * No visibility set: the notification keeps the system's default.
     */
    private static final int VISIBILITY_UNSET = -1000;

    private int id;
    private String title;
    private String message;
    private long date;
    private String icon;
    private String largeIcon;
    private String sound;
    private int badgeNumber;
    private int groupId;
    private String groupTitle;
    private String groupMessage;
    private int visibility = VISIBILITY_UNSET;
    @NonNull
    private MRGSMap developerPayload = new MRGSMap();
    private int customViewId;
    private int customGroupCounterId;
    @NonNull
    private MRGSMap customImage = new MRGSMap();
    @NonNull
    private MRGSMap customText = new MRGSMap();
    @NonNull
    private MRGSMap customTextStrings = new MRGSMap();
    private String channelId;
    private String channelName;
    private String channelGroupId;
    private String channelGroupName;

    private MRGSPushNotification() {
    }

    /**
     * A notification with the given message and id, due at the given date.
     */
    @NonNull
    public static MRGSPushNotification create(String message, int id, @NonNull Date date) {
        MRGSPushNotification notification = new MRGSPushNotification();
        notification.message = message;
        notification.id = id;
        notification.date = date.getTime() / 1000;
        return notification;
    }

    /**
     * Reads what getJson wrote; null when the text is not a JSON object.
     */
    public static MRGSPushNotification create(String json) {
        MRGSMap map = MRGSJson.mapWithString(json);
        if (map == null) {
            return null;
        }
        MRGSPushNotification notification = new MRGSPushNotification();
        notification.id = ((Number) map.get("id", 0)).intValue();
        notification.title = (String) map.get("title");
        notification.message = (String) map.get("message");
        notification.date = ((Number) map.get("date", 0)).longValue();
        notification.icon = (String) map.get("icon");
        notification.largeIcon = (String) map.get("largeIcon");
        notification.sound = (String) map.get("sound");
        notification.badgeNumber = ((Number) map.get("badgeNumber", 0)).intValue();
        notification.groupId = ((Number) map.get("groupId", 0)).intValue();
        notification.groupTitle = (String) map.get("groupTitle");
        notification.groupMessage = (String) map.get("groupMessage");
        notification.visibility = ((Number) map.get("visibility", VISIBILITY_UNSET)).intValue();
        notification.developerPayload = (MRGSMap) map.get("developerPayload", new MRGSMap());
        notification.customViewId = ((Number) map.get("customViewId", 0)).intValue();
        notification.customGroupCounterId = ((Number) map.get("customGroupCounterId", 0)).intValue();
        notification.customImage = (MRGSMap) map.get("customImage", new MRGSMap());
        notification.customText = (MRGSMap) map.get("customText", new MRGSMap());
        notification.customTextStrings = (MRGSMap) map.get("customTextStrings", new MRGSMap());
        notification.channelId = (String) map.get("channelId");
        notification.channelName = (String) map.get("channelName");
        notification.channelGroupId = (String) map.get("channelGroupId");
        notification.channelGroupName = (String) map.get("channelGroupName");
        return notification;
    }

    @NonNull
    public String getJson() {
        MRGSMap map = new MRGSMap();
        map.put("id", id);
        map.put("title", title);
        map.put("message", message);
        map.put("date", date);
        map.put("icon", icon);
        map.put("largeIcon", largeIcon);
        map.put("sound", sound);
        map.put("badgeNumber", badgeNumber);
        map.put("groupId", groupId);
        map.put("groupTitle", groupTitle);
        map.put("groupMessage", groupMessage);
        map.put("visibility", visibility);
        map.put("developerPayload", developerPayload);
        map.put("customViewId", customViewId);
        map.put("customGroupCounterId", customGroupCounterId);
        map.put("customImage", customImage);
        map.put("customText", customText);
        map.put("customTextStrings", customTextStrings);
        map.put("channelId", channelId);
        map.put("channelName", channelName);
        map.put("channelGroupId", channelGroupId);
        map.put("channelGroupName", channelGroupName);
        return map.asJsonString();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The due time; its getTime() counts seconds.
     */
    @NonNull
    public Date getDate() {
        return new Date(date);
    }

    /**
     * The small icon's resource name; without one of its own, the notification center's push icon.
     */
    public String getIcon() {
        if (icon == null && NotificationCenterImpl.isInitialized()) {
            return MRGSNotificationCenter.getInstance().getPushIcon();
        }
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(String largeIcon) {
        this.largeIcon = largeIcon;
    }

    /**
     * A raw resource name, "default" or null for the default sound.
     */
    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public void setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
    }

    /**
     * Notifications with the same group id above 0 are shown together, as one summary.
     */
    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getGroupMessage() {
        return groupMessage;
    }

    public void setGroupMessage(String groupMessage) {
        this.groupMessage = groupMessage;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    @NonNull
    public MRGSMap getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(MRGSMap developerPayload) {
        this.developerPayload = developerPayload != null ? developerPayload : new MRGSMap();
    }

    /**
     * The layout id of a custom view, or 0.
     */
    public int getCustomViewId() {
        return customViewId;
    }

    public void setCustomViewId(int customViewId) {
        this.customViewId = customViewId;
    }

    /**
     * The id of the custom view's text view that shows the group's count, or 0.
     */
    public int getCustomGroupCounterId() {
        return customGroupCounterId;
    }

    public void setCustomGroupCounterId(int customGroupCounterId) {
        this.customGroupCounterId = customGroupCounterId;
    }

    /**
     * View id to drawable id, for the custom view.
     */
    @NonNull
    public MRGSMap getCustomImage() {
        return customImage;
    }

    /**
     * View id to string resource id, for the custom view.
     */
    @NonNull
    public MRGSMap getCustomText() {
        return customText;
    }

    /**
     * View id to text, for the custom view.
     */
    @NonNull
    public MRGSMap getCustomTextStrings() {
        return customTextStrings;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelGroupId() {
        return channelGroupId;
    }

    public void setChannelGroupId(String channelGroupId) {
        this.channelGroupId = channelGroupId;
    }

    public String getChannelGroupName() {
        return channelGroupName;
    }

    public void setChannelGroupName(String channelGroupName) {
        this.channelGroupName = channelGroupName;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSPushNotification" + getJson();
    }
}
