/*
 * Forwards ad revenue and metric events to the AppsFlyer provider held by the service
 * implementation; each static method looks the provider up on every call and silently drops the
 * event when none is available.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;

import java.util.Map;

public class MRGSAppsflyerMetricsDispatcher {

    public static void dispatchAdRevenue(@NonNull String network, @NonNull String adUnit, @NonNull String adType, double revenue, Map<String,String> data){
        AppsFlyerProvider provider = getAppsflyerProvider();
        if (provider!= null){
            provider.logAdRevenue(network,adUnit,adType,revenue,data);
        }
    }

    public static void dispatchMetricEvent(int metricId,int value,int level,int objectId){
        AppsFlyerProvider provider = getAppsflyerProvider();
        if (provider!= null){
            provider.dispatchMetricEvent(metricId,value,level,objectId );
        }
    }

    public static void dispatchMetricEvent(String metricCode,int value,int level,int objectId){
        AppsFlyerProvider provider = getAppsflyerProvider();
        if (provider!= null){
            provider.dispatchMetricEvent(metricCode,value,level,objectId);
        }
    }

    /**
     * Casts the service singleton to MRGServiceImpl, so the instance must be that implementation,
     * and may return null.
     */
    private static AppsFlyerProvider getAppsflyerProvider(){
        return ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerProvider();
    }
}
