// Stand-in for Firebase Cloud Messaging.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Hands out one push token per app install, kept in the app's preferences. A message arrives only
 * through deliver, called by a test or the launcher in the push server's place: like FCM, it hands
 * the message's data to the app's service for com.google.firebase.MESSAGING_EVENT (the first one
 * the manifest declares).
 */
public final class FirebaseMessaging {
    private static final String PREFERENCES = "stand_in_firebase_messaging";
    private static final String KEY_TOKEN = "token";
    static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                token = "fcm-" + UUID.randomUUID();
                preferences.edit().putString(KEY_TOKEN, token).apply();
            }
            return new Task<>(token, null);
        }
    }

    /**
     * Delivers a data message to the app's messaging service, on the calling thread.
     */
    public static void deliver(Context context, Map<String, String> data) throws ReflectiveOperationException {
        final Intent intent = new Intent(MESSAGING_EVENT).setPackage(context.getPackageName());
        final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            throw new IllegalStateException("The app declares no service for " + MESSAGING_EVENT);
        }
        final FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(services.get(0).serviceInfo.name)
                .getDeclaredConstructor().newInstance();
        service.attach(context.getApplicationContext());
        service.onCreate();
        service.onMessageReceived(new RemoteMessage(data));
        service.onDestroy();
    }
}
