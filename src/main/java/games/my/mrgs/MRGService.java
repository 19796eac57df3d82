/*
 * Provides one process-wide instance of the SDK service plus static entry points that forward to
 * it. getInstance creates a single MRGServiceImpl on first use with double-checked locking. The
 * static helpers cast that instance to MRGServiceImpl to reach calls the abstract type does not
 * declare. The service overloads fill in a missing module list or server-data delegate with null
 * and end in one of two static MRGServiceImpl.service methods: one takes an id and secret, the
 * other takes a params object.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

public abstract class MRGService {

    /**
     * Declared volatile so that a thread reading it outside the lock sees a fully built instance
     * once another thread has stored it.
     */
    private static volatile MRGService instance;

    @NonNull
    public static MRGService getInstance() {
        // Copying the field into a local keeps the fast path to one volatile read. The second null
        // check inside the lock stops two threads that both saw null from each creating an
        // instance.
        MRGService localInstance = instance;
        if( null == localInstance ) {
            synchronized( MRGService.class ) {
                localInstance = instance;
                if( null == localInstance ) {
                    instance = localInstance = new MRGServiceImpl();
                }
            }
        }
        return localInstance;
    }

    public abstract void checkIntegration();

    public abstract void checkIntegration(Consumer<MRGSIntegrationCheckResult> callback);

    @SuppressWarnings("WeakerAccess")
    public static Context getAppContext() {
        // The cast holds because getInstance only ever creates MRGServiceImpl; getContext is not
        // part of the abstract contract.
        return ((MRGServiceImpl) getInstance()).getContext();
    }

    public abstract Activity getCurrentActivity();

    public abstract int getServerTime();

    public abstract boolean isAppActive();

    public abstract boolean isCrashReportEnabled();

    public abstract boolean isDebuggable();

    public abstract boolean isInitialized();

    public abstract boolean isTestDevice();

    public static void mmCookieSend(final String[] cookies) {
        ((MRGServiceImpl) getInstance()).mmCookieSendInertanl(cookies);
    }

    @SuppressWarnings("unused")
    public static void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        ((MRGServiceImpl) getInstance()).onActivityResultInternal(activity, requestCode, resultCode, data);
    }

    public static void service(@NonNull final Context context, @NonNull final String appId, @NonNull final String appSecret) {
        // Same as the four-argument form with no server-data delegate.
        service(context, appId, appSecret, null);
    }

    public static void service(@NonNull final Context context, @NonNull final String appId, @NonNull final String appSecret, final MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        MRGServiceImpl.service(context, appId, appSecret, serverDataDelegate);
    }

    public static void service(@NonNull final Context context, @NonNull final MRGServiceParams params) {
        // Chains through the next overload with a null module list, and then with a null delegate.
        service(context, params, null);
    }

    public static void service(@NonNull final Context context, @NonNull final MRGServiceParams params, final List<MRGSModuleParams> modulesParams) {
        service(context, params, modulesParams, null);
    }

    public static void service(@NonNull final Context context,
                               @NonNull final MRGServiceParams params,
                               final List<MRGSModuleParams> modulesParams,
                               final MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        MRGServiceImpl.service(context, params, modulesParams, serverDataDelegate);
    }

}
