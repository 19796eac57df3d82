/*
 * A fixed id and display name for a channel group, both set once in the constructor and exposed
 * through getters.
 */
package games.my.mrgs.notifications;

import androidx.annotation.NonNull;

/**
 * A group of notification channels, as the system settings list them.
 */
public class MRGSNotificationChannelGroup {
    @NonNull
    private final String id;
    @NonNull
    private final String name;

    public MRGSNotificationChannelGroup(@NonNull String id, @NonNull String name) {
        this.id = id;
        this.name = name;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints both fields, for logging.
        return "MRGSNotificationChannelGroup{id=" + id + ", name=" + name + "}";
    }
}
