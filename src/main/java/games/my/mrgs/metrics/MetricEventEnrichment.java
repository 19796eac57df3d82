/*
 * Adds device, user and app identifiers to a metric event once the OpenUDID is available, then
 * hands a newly built event to the consumer. The consumer is called from inside the getOpenUDID
 * callback, on whichever thread delivers it, so callers cannot rely on having the enriched event
 * when enrich returns.
 */
package games.my.mrgs.metrics;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

final class MetricEventEnrichment
{
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_MY_GAMES_USER_ID = "mygamesUserId";
    private static final String KEY_IDFA = "idfa";
    private static final String KEY_IDFV = "idfv";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_APP_BUILD = "appBuild";

    public static void enrich(@NonNull MetricEvent event, @NonNull Consumer<MetricEvent> consumer)
    {
        MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID()
        {
            @Override
            public void result(String openUdid)
            {
                // newBuilder copies the original parameters, so the event passed in stays
                // unchanged; each putOpt drops a null, which, for example, leaves out idfa when
                // the advertising ID is missing or invalid.
                MetricEvent.Builder builder = event.newBuilder()
                    .putOpt(KEY_DEVICE_ID, openUdid)
                    .putOpt(KEY_USER_ID, MRGSUsers.getInstance().getCurrentUserId())
                    .putOpt(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId())
                    .putOpt(KEY_IDFA, DeviceUtils.getAdvertisingId())
                    .putOpt(KEY_IDFV, DeviceUtils.getVendorId())
                    .putOpt(KEY_COUNTRY, MRGSDevice.getInstance().getCountry())
                    .putOpt(KEY_LANGUAGE, MRGSDevice.getInstance().getLanguage())
                    .putOpt(KEY_APP_VERSION, MRGSApplication.getInstance().getApplicationVersion())
                    .putOpt(KEY_APP_BUILD, MRGSApplication.getInstance().getApplicationBuild());

                String appsFlyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
                // The AppsFlyer ID is added only when non-empty, whereas the other fields are
                // added whenever they are non-null.
                if(MRGSStringUtils.isNotEmpty(appsFlyerId))
                {
                    builder.putOpt("appsflyerId", appsFlyerId);
                }

                // build stamps eventTime at this point, so the recorded time is when enrichment
                // finished rather than when the event was first built.
                consumer.accept(builder.build());
            }
        });
    }
}
