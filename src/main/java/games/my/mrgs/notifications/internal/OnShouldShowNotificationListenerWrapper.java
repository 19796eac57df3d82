/*
 * Forwards the should-show decision to a replaceable listener held in base, which setBase can swap
 * or clear at any time. With no base set, onShouldShowNotification answers false and no listener
 * is called.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;

class OnShouldShowNotificationListenerWrapper implements MRGSPushNotificationHandler.OnShouldShowNotificationListener {
    private MRGSPushNotificationHandler.OnShouldShowNotificationListener base;

    public MRGSPushNotificationHandler.OnShouldShowNotificationListener getBase() {
        return base;
    }

    @Override
    public boolean onShouldShowNotification(@NonNull MRGSPushNotification notification, boolean notificationsEnabled) {
        return base != null && base.onShouldShowNotification(notification, notificationsEnabled);
    }

    public void setBase(MRGSPushNotificationHandler.OnShouldShowNotificationListener base) {
        this.base = base;
    }
}
