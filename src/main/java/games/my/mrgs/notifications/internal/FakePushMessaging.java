/*
 * A PushMessaging implementation that does nothing: initialize only logs, and getToken logs and
 * immediately gives the callback null.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;

public class FakePushMessaging implements PushMessaging
{
    private static final String TAG = "FakePushMessaging";

    @Override
    public void initialize(@NonNull Context context)
    {
        MRGSLog.vp(TAG + " initialize(context), failed: push notification was not installed");
    }

    @Override
    public void getToken(@NonNull Consumer<String> callback)
    {
        MRGSLog.function();
        MRGSLog.vp(TAG + " getToken(), failed: push notification was not installed");
        // The callback is invoked synchronously with null, so callers must handle a null token.
        callback.accept(null);
    }
}
