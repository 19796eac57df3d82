/*
 * Reads the HMS push token through the Context stored by initialize, and turns on HMS automatic
 * initialization.
 */
package games.my.mrgs.notifications.internal.huawei;

import android.content.Context;

import androidx.annotation.NonNull;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessaging;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Huawei API wrapper
 */
public class HuaweiPushMessaging implements PushMessaging {

    private static final String TAG = "HuaweiPushMessaging";

    /**
     * Assigned only in initialize, and getToken passes it to HmsInstanceId, so initialize must be
     * called before getToken.
     */
    @NonNull
    private Context context;

    @Override
    public void getToken(@NonNull Consumer<String> callback) {
        MRGSLog.function();

        String token = HmsInstanceId.getInstance(context).getToken();
        MRGSLog.vp(TAG + " getToken(), " + token);
        // The callback runs on the calling thread with the returned value unchanged.
        callback.accept(token);
    }

    @Override
    public void initialize(@NonNull Context context) {
        MRGSLog.function();

        this.context = context;
        HmsMessaging.getInstance(context).setAutoInitEnabled(true);
    }
}
