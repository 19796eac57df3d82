package games.my.mrgs.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads every value from the application context and the default locale at call time.
 */
public final class DeviceImpl extends MRGSDevice {
    private static final String HW_MEMORY_USE_KEY = "MRGSHwMemoryUse";

    /**
     * Asks the geo service for the country, region and city of this device's IP. The answer
     * comes on the UI thread and the first success is kept for the process.
     */
    public static void fetchGeoIpInfo(@NonNull BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        GeoIpInfoFetcher.getDefault().fetchGeoIpInfo(callback);
    }

    @Override
    public void getOpenUDID(@NonNull CallbackOpenUDID callback) {
        OpenUDID.getInstance().retrieveOpenUDID(MRGService.getAppContext(), callback::result);
    }

    /**
     * Flat map of device fields; absent ids are left out. The memory use is the one measured when
     * the app last went to the background, possibly in an earlier process.
     */
    @Override
    public void getSendDictionary(@NonNull final Callback callback) {
        getOpenUDID(new CallbackOpenUDID() {
            @Override
            public void result(String openUdid) {
                final MRGSMap device = new MRGSMap();
                device.addObject("deviceId", openUdid);
                device.addObject("idfa", DeviceUtils.getAdvertisingId());
                device.addObject("idfv", DeviceUtils.getVendorId());
                device.addObject("androidId", DeviceUtils.getAndroidId());
                device.addObject("systemName", getSystemName());
                device.addObject("systemVersion", getSystemVersion());
                device.addObject("model", Build.MODEL);
                device.addObject("language", getLanguage());
                device.addObject("country", getCountry());
                device.addObject("timeZone", getTimeZone());
                device.addObject("screenWidth", getScreenWidth());
                device.addObject("screenHeight", getScreenHeight());
                device.addObject("hwMemoryUse", MRGS.getUserDefaults(HW_MEMORY_USE_KEY, 0));
                callback.callback(device);
            }
        });
    }

    /**
     * Stores the proportional set size of this process, in KiB.
     */
    public void updateHwMemoryUse() {
        MRGS.setUserDefaults(HW_MEMORY_USE_KEY, (int) Debug.getPss());
    }

    @Override
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    @Override
    public String getSystemName() {
        return "Android";
    }

    @Override
    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getAndroidId() {
        return Settings.Secure.getString(MRGService.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public int getReachability() {
        final ConnectivityManager manager = (ConnectivityManager) MRGService.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        final int type = info.getType();
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET ? 1 : 2;
    }

    @Override
    public int getScreenWidth() {
        return getScreenMetrics().widthPixels;
    }

    @Override
    public int getScreenHeight() {
        return getScreenMetrics().heightPixels;
    }

    @Override
    public int getApplicationWidth() {
        return MRGService.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getApplicationHeight() {
        return MRGService.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The whole display, system bars included, in the current orientation.
     */
    @NonNull
    private DisplayMetrics getScreenMetrics() {
        final WindowManager windowManager = (WindowManager) MRGService.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
