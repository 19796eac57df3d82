/*
 * Fills an event's JSON parameters with device, session, user, app and SDK context before the
 * event goes further. enrich first asks MRGSDevice for the OpenUDID asynchronously. Only inside
 * that callback does it write every field into the caller's own params object and pass that same
 * object on. The filled result therefore arrives through the callback, not when enrich returns.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class EventEnrichment {

    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_MY_GAMES_USER_ID = "mygamesUserId";
    private static final String KEY_IDFA = "idfa";
    private static final String KEY_IDFV = "idfv";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_APP_BUILD = "appBuild";
    private static final String KEY_SYSTEM_VERSION = "systemVersion";
    private static final String KEY_EVENT_TIME = "eventTime";
    private static final String KEY_MRGS_SDK_VERSION = "mrgsSDKVersion";

    /**
     * Mutates params in place; callers can rely on it being filled only once callback runs, not
     * when this method returns.
     */
    public static void enrich(@NonNull final JSONObject params, @NonNull final Consumer<JSONObject> callback) {
        MRGSDevice.getInstance().getOpenUDID(openUDID -> {
            try {
                params.put(KEY_DEVICE_ID, openUDID);
                // The casts require the singletons to be the internal implementations; any other
                // implementation would throw ClassCastException, which the catch below does not
                // handle.
                params.put(KEY_SESSION_ID, ((MRGSApplicationImpl) MRGSApplication.getInstance()).getSessionId());
                params.put(KEY_USER_ID, MRGSUsers.getInstance().getCurrentUserId());
                params.put(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId());
                params.put(KEY_IDFA, DeviceUtils.getAdvertisingId());
                params.put(KEY_IDFV, DeviceUtils.getVendorId());
                params.put(KEY_COUNTRY, MRGSDevice.getInstance().getCountry());
                params.put(KEY_LANGUAGE, MRGSDevice.getInstance().getLanguage());
                params.put(KEY_APP_VERSION, MRGSApplication.getInstance().getApplicationVersion());
                params.put(KEY_APP_BUILD, MRGSApplication.getInstance().getApplicationBuild());
                // The event time is read when the OpenUDID arrives, not when enrich was called.
                params.put(KEY_EVENT_TIME, MRGS.timeUnix());
                params.put(KEY_SYSTEM_VERSION, MRGSDevice.getInstance().getSystemVersion());
                // The SDK version is a fixed literal sent with every enriched event.
                params.put(KEY_MRGS_SDK_VERSION, "6.8.1:11381");

                String appsFlyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
                // The appsflyerId key is added only when an id is present, so a null or empty id
                // leaves the key absent rather than blank.
                if (MRGSStringUtils.isNotEmpty(appsFlyerId)) {
                    params.put("appsflyerId", appsFlyerId);
                }

                // Reached only if every put succeeded; on JSONException the error is logged and
                // callback is never invoked, so the event goes no further.
                callback.accept(params);
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker#enrich event failed, cause: " + e);
            }
        });
    }
}
