package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.DeviceImpl;

/**
 * Device facts: identifiers, system, locale, network and screen. getInstance always returns the
 * one DeviceImpl.
 */
public abstract class MRGSDevice {

    private static volatile MRGSDevice instance;

    public interface Callback {
        void callback(Object obj);
    }

    public interface CallbackOpenUDID {
        void result(String openUdid);
    }

    @NonNull
    public static MRGSDevice getInstance() {
        MRGSDevice localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSDevice.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DeviceImpl();
                }
            }
        }
        return localInstance;
    }

    /**
     * Answers on the UI thread when asked from it, otherwise on a worker thread.
     */
    public abstract void getOpenUDID(@NonNull CallbackOpenUDID callback);

    /**
     * Answers later with an MRGSMap of the device fields sent with applicationRun.
     */
    public abstract void getSendDictionary(@NonNull Callback callback);

    public abstract String getCountry();

    public abstract String getLanguage();

    public abstract String getTimeZone();

    public abstract String getSystemName();

    public abstract String getSystemVersion();

    public abstract String getAndroidId();

    /**
     * 0 without a connected network, 1 on Wi-Fi or Ethernet, 2 on any other network.
     */
    public abstract int getReachability();

    public abstract int getScreenWidth();

    public abstract int getScreenHeight();

    public abstract int getApplicationWidth();

    public abstract int getApplicationHeight();
}
