/*
 * Keeps one shared vendor id client and forwards every IdClient call to a delegate picked when
 * init runs. init stores either a NoneIdClient (when noneClient is true) or a platform-specific
 * client, then runs one getInfo call on a background thread. Before init, getId returns null,
 * hasId returns false and isInitialized reports false. Both the instance and the delegate are
 * volatile, so a delegate set by init on one thread is seen by readers on other threads.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

public class VendorIdClientWrapper implements IdClient {

    private static final String TAG = "VendorIdClientWrapper";

    private static volatile VendorIdClientWrapper instance;

    private volatile IdClient vendorIdClient;

    // Picks the vendor id client for the platform
    @NonNull
    private static IdClient createInstance(@NonNull MRGSPlatform platform){
        // Only Android and Huawei have vendor clients; every other platform, including Facebook
        // cloud, gets a client that reports no id.
        if(platform == MRGSPlatform.ANDROID){
            return GoogleVendorIdClient.getClient();
        } else if(platform == MRGSPlatform.HUAWEI){
            return HuaweiVendorIdClient.getClient();
        } else {
            return new NoneIdClient();
        }
    }

    @NonNull
    public static IdClient getClient() {
        // The second check inside the lock stops two threads that both saw null from each creating
        // a wrapper.
        if (instance == null) {
            synchronized (VendorIdClientWrapper.class) {
                if (instance == null) {
                    instance = new VendorIdClientWrapper();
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

        // init fills in the shared singleton, so calling it again replaces the delegate for every
        // existing holder.
        IdClient client = getClient();

        ((VendorIdClientWrapper)client).vendorIdClient =
                noneClient ? new NoneIdClient() : createInstance(platform);

        ((VendorIdClientWrapper)client).update();
    }

    public static boolean isInitialized() {
        // This becomes true once init has set a delegate, even if that delegate is a NoneIdClient.
        return ((VendorIdClientWrapper)getClient()).vendorIdClient != null;
    }

    VendorIdClientWrapper() {
    }

    @SuppressWarnings("unused")
    VendorIdClientWrapper(@NonNull IdClient client) {
        vendorIdClient = client;
    }

    private void update() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // This first fetch runs only for its side effects and its result is dropped.
                    // Catching Throwable logs a missing-class error instead of letting it escape
                    // the background thread.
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
        return vendorIdClient != null ? vendorIdClient.getId() : null;
    }

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError{
        // There is no null check here, so this needs init to have run first, as OpenUDID ensures
        // by checking isInitialized.
        return vendorIdClient.getInfo(context);
    }

    @Override
    public boolean hasId() {
        return vendorIdClient != null && vendorIdClient.hasId();
    }
}
