/*
 * Obtains the Firebase Cloud Messaging registration token and initializes the default FirebaseApp.
 * getToken is asynchronous: the callback fires from the task's completion listener, not before the
 * method returns.
 */
package games.my.mrgs.notifications.internal.google;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Firebase API wrapper
 */
public class GooglePushMessaging implements PushMessaging {

    private static final String TAG = "GooglePushMessaging";

    @Override
    public void getToken(@NonNull Consumer<String> callback) {
        MRGSLog.function();

        // FirebaseMessaging.getInstance relies on the default FirebaseApp, which initialize sets
        // up, so initialize is expected to run first.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // A failed task logs its exception and then delivers null to the callback, so
                // callers treat null as no token.
                if (!task.isSuccessful()) {
                    Exception exception = task.getException();
                    MRGSLog.d(TAG + " getToken() failed, cause: " + exception);
                    callback.accept(null);
                    return;
                }
                String token = task.getResult();
                MRGSLog.vp(TAG + " getToken(), " + token);
                callback.accept(token);
            }
        });
    }

    @Override
    public void initialize(@NonNull Context context) {
        MRGSLog.function();

        FirebaseApp.initializeApp(context);
    }
}
