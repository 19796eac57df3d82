/*
 * Holds one process-wide push-messaging object that forwards token and initialization calls to a
 * platform-specific backend. An `init` overload must run before `getInstance`, because the static
 * field starts as null. One overload picks the backend from the platform, and the other takes a
 * ready implementation. Each `init` call replaces the previous instance.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.notifications.internal.facebook.FacebookPushMessaging;
import games.my.mrgs.notifications.internal.google.GooglePushMessaging;
import games.my.mrgs.notifications.internal.huawei.HuaweiPushMessaging;
import games.my.mrgs.utils.optional.Consumer;

public class MRGSPushMessaging implements PushMessaging {

    private static final String TAG = "MRGSPushMessaging";

    private static MRGSPushMessaging instance;

    @NonNull
    private PushMessaging pushMessaging;

    private MRGSPushMessaging(@NonNull final PushMessaging pushMessaging) {
        this.pushMessaging = pushMessaging;
    }

    @NonNull
    private static PushMessaging createInstance(@NonNull final MRGSPlatform platform) {
        try {
            if (platform == MRGSPlatform.HUAWEI) {
                return new HuaweiPushMessaging();
            } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
                return new FacebookPushMessaging();
            } else {
                return new GooglePushMessaging();
            }
        } catch (Throwable e) {
            MRGSLog.vp(TAG + " createInstance, failed: " + e);
            return new FakePushMessaging();
        }
    }

    @NonNull
    public static PushMessaging getInstance() {
        // Returns null until one of the `init` overloads has run.
        return instance;
    }

    public static void init(@NonNull final MRGSPlatform platform) {
        MRGSLog.function();
        instance = new MRGSPushMessaging(createInstance(platform));
    }

    @Override
    public void getToken(@NonNull final Consumer<String> callback) {
        pushMessaging.getToken(callback);
    }

    @Override
    public void initialize(@NonNull final Context context) {
        pushMessaging.initialize(context);
    }

    /**
     * Lets a caller inject any implementation, bypassing the platform choice and its fallback.
     */
    public static void init(@NonNull final PushMessaging pushMessaging) {
        MRGSLog.function();
        instance = new MRGSPushMessaging(pushMessaging);
    }
}
