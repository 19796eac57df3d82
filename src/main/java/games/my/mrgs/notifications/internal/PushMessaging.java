package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.optional.Consumer;

/**
 * Реализация для конкретной платформы должна предоставить эти методы.
 */
public interface PushMessaging {

    /**
     * The token is delivered through the callback, not returned.
     */
    void getToken(@NonNull Consumer<String> callback);

    void initialize(@NonNull Context context);

}
