// Stand-in for Huawei HMS push messaging.
package com.huawei.hms.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.Map;

/**
 * A message arrives only through deliver, called by a test or the launcher in the push server's
 * place: like HMS, it hands the message's data to the app's service for
 * com.huawei.push.action.MESSAGING_EVENT.
 */
public final class HmsMessaging {
    static final String MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";

    private HmsMessaging() {
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging();
    }

    public void setAutoInitEnabled(boolean enabled) {
    }

    /**
     * Delivers a data message to the app's push service, on the calling thread.
     */
    public static void deliver(Context context, Map<String, String> data) throws ReflectiveOperationException {
        final Intent intent = new Intent(MESSAGING_EVENT).setPackage(context.getPackageName());
        final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            throw new IllegalStateException("The app declares no service for " + MESSAGING_EVENT);
        }
        final HmsMessageService service = (HmsMessageService) Class.forName(services.get(0).serviceInfo.name)
                .getDeclaredConstructor().newInstance();
        service.attach(context.getApplicationContext());
        service.onCreate();
        service.onMessageReceived(new RemoteMessage(data));
        service.onDestroy();
    }
}
