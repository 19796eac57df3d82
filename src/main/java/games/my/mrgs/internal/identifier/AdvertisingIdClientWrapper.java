/*
 * Keeps one shared advertising id client and forwards every IdClient call to a delegate picked
 * when init runs. init stores either a NoneIdClient (when noneClient is true) or a
 * platform-specific client in the singleton, then runs one getInfo call on a background thread.
 * Until init runs, getId returns null, hasId returns false and isInitialized reports false.
 * getInfo reads the delegate without a null check, so callers reach it only after init, as
 * OpenUDID does by checking isInitialized first.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

public final class AdvertisingIdClientWrapper implements IdClient {

    private static final String TAG = "AdvertisingIdClientWrapper";

    private static AdvertisingIdClientWrapper instance;

    private IdClient advertisingIdClient;

    @NonNull
    private static IdClient createInstance(@NonNull MRGSPlatform platform){
        // Huawei gets the Huawei client and Facebook cloud gets a client with no id; every other
        // platform, including Android, falls through to the Google client.
        if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiAdvertisingIdClient.getClient();
        } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return new NoneIdClient();
        } else {
            return GoogleAdvertisingIdClient.getClient();
        }
    }

    @NonNull
    public static IdClient getClient() {
        // The second check inside the lock stops two threads that both saw null from each creating
        // a wrapper.
        if (instance == null) {
            synchronized (AdvertisingIdClientWrapper.class) {
                if (instance == null) {
                    instance = new AdvertisingIdClientWrapper();
                }
            }
        }
        return instance;
    }

    /**
     * Initialization before using
     * If noneClient set to true, the client wouldn't report anything
     */
    public static void init(@NonNull MRGSPlatform platform, boolean noneClient) {
        MRGSLog.function();

        // init fills in the shared singleton, so calling it again swaps the delegate for everyone
        // already holding getClient's result.
        IdClient client = getClient();

        ((AdvertisingIdClientWrapper)client).advertisingIdClient =
                noneClient ? new NoneIdClient() : createInstance(platform);

        ((AdvertisingIdClientWrapper)client).update();
    }

    public static boolean isInitialized() {
        // This becomes true once init has set a delegate, even if that delegate is a NoneIdClient.
        return ((AdvertisingIdClientWrapper)getClient()).advertisingIdClient != null;
    }

    AdvertisingIdClientWrapper() {
    }

    @SuppressWarnings("unused")
    AdvertisingIdClientWrapper(@NonNull IdClient client) {
        advertisingIdClient = client;
    }

    private void update() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // This first fetch runs only for its side effects and its result is dropped.
                    // Catching Throwable means a missing library class (NoClassDefFoundError) is
                    // only logged and does not crash the background thread.
                    Context context = MRGService.getAppContext();
                    getInfo(context);
                } catch (Throwable throwable) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + throwable.getMessage());
                }
            }
        });

    }

    @Nullable
    @Override
    public String getId() {
        // Returns null before init.
        return advertisingIdClient != null ? advertisingIdClient.getId() : null;
    }

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError{
        return advertisingIdClient.getInfo(context);
    }

    @Override
    public boolean hasId() {
        return advertisingIdClient != null && advertisingIdClient.hasId();
    }
}
