/*
 * Defines the abstract AppsFlyer wrapper. It offers a static way to force the customer user id,
 * plus abstract methods for ids, event sending, and conversion and deep-link listeners, which
 * subclasses implement.
 */
package games.my.mrgs.analytics;

import android.util.Log;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLinkListener;

import java.util.Map;

public abstract class MRGSAppsFlyer {

    protected static final String TAG = "MRGSAppsFlyer";
    /**
     * Shared by all subclasses. forceCustomerUserId clears it, and no code here sets it back.
     */
    protected static boolean isMRGSUserIdEnabled = true;

    /**
     * Clears the flag before handing the id to the AppsFlyer SDK, then logs the id at verbose
     * level.
     */
    public static void forceCustomerUserId(String customerUserId) {
        isMRGSUserIdEnabled = false;
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);

        Log.v(TAG, "forceCustomerUserId: " + customerUserId);
    }

    @NonNull
    public abstract String getAppsFlyerId();
    @NonNull
    public abstract String getCustomerUserId();
    public abstract void sendEvent(@NonNull String eventName, String jsonString);
    public abstract void sendEvent(@NonNull String eventName, Map<String, ?> eventValues);
    public abstract void setConversionListener(@NonNull MRGSAppsFlyerConversionListener listener);
    public abstract void setDeepLinkListener(DeepLinkListener listener);

    /**
     * Callbacks for attribution and conversion results, registered through setConversionListener.
     */
    public interface MRGSAppsFlyerConversionListener {
        void onAppOpenAttribution(String campaignID);
        void onAttributionFailure(String error);
        void onConversionDataFail(String error);
        void onConversionDataSuccess(String campaignID);
    }
}
