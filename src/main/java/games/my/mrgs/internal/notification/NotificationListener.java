package games.my.mrgs.internal.notification;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

/**
 * A module that hears notification clicks.
 */
public interface NotificationListener {
    void onNotificationClicked(@NonNull MRGSMap event);
}
