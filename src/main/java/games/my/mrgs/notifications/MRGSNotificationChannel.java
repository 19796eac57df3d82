/*
 * Holds the settings of one notification channel as plain fields. Id, name and importance are
 * fixed at construction; description, group, lights, vibration and sound stay null or false until
 * their setters are called.
 */
package games.my.mrgs.notifications;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

/**
 * A notification channel (Android 8+): its importance, lights, vibration and sound apply to every
 * notification posted on it. The sound is the name of a raw resource.
 */
public class MRGSNotificationChannel {
    @NonNull
    private final String id;
    @NonNull
    private final String name;
    /**
     * Final, so a channel's importance can be chosen only through the three-argument constructor.
     */
    private final int importance;
    private String description;
    private String group;
    private boolean showLights;
    private boolean vibrate;
    private String sound;

    public MRGSNotificationChannel(@NonNull String id, @NonNull String name) {
        // Without an importance, the channel gets NotificationManagerCompat.IMPORTANCE_DEFAULT.
        this(id, name, NotificationManagerCompat.IMPORTANCE_DEFAULT);
    }

    public MRGSNotificationChannel(@NonNull String id, @NonNull String name, int importance) {
        this.id = id;
        this.name = name;
        this.importance = importance;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public int getImportance() {
        return importance;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean shouldShowLights() {
        return showLights;
    }

    /**
     * Stores the flag only; shouldShowLights returns it.
     */
    public void enableLights(boolean showLights) {
        this.showLights = showLights;
    }

    public boolean shouldVibrate() {
        return vibrate;
    }

    public void enableVibration(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    @NonNull
    @Override
    public String toString() {
        // Unset fields print as "null" or "false", which shows which options were never set.
        return "MRGSNotificationChannel{id=" + id + ", name=" + name + ", importance=" + importance
                + ", description=" + description + ", group=" + group + ", lights=" + showLights
                + ", vibration=" + vibrate + ", sound=" + sound + "}";
    }
}
