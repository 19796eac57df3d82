/*
 * Keeps one push token in the private pushNotifications shared preferences, the same preferences
 * file NotificationTracker uses under other keys. Every public method checks for an app context
 * first, because preferences() reads it without a null check.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGService;
import games.my.mrgs.utils.optional.Optional;

public final class NotificationTokenStore {

    private static final String SHARED_PREF_NAME = "pushNotifications";
    private static final String TOKEN_KEY = "pushToken";
    private static final String TOKEN_DEFAULT_VALUE = "";

    public static void clearPushToken() {
        Context app = MRGService.getAppContext();
        if (app != null) {
            preferences().edit().remove(TOKEN_KEY).apply();
        }
    }

    public static Optional<String> getPushToken() {
        Context app = MRGService.getAppContext();
        if (app != null) {
            // Present even when nothing is stored, in which case it holds an empty string; an
            // empty Optional means only that no app context exists.
            return Optional.of(preferences().getString(TOKEN_KEY, TOKEN_DEFAULT_VALUE));
        } else {
            return Optional.empty();
        }
    }

    private static SharedPreferences preferences() {
        return MRGService.getAppContext()
                .getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void savePushToken(String token) {
        Context app = MRGService.getAppContext();
        if (app != null) {
            // apply writes to disk asynchronously, but a read right after it already sees the new
            // value in memory.
            preferences().edit().putString(TOKEN_KEY, token).apply();
        }
    }
}
