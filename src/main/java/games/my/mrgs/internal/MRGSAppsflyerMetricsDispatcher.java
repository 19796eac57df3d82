package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;

import java.util.Map;

/**
 * Forwards metrics to the AppsFlyer provider of the service instance. Each call is skipped when
 * there is no provider.
 */
public class MRGSAppsflyerMetricsDispatcher {

    public static void dispatchAdRevenue(@NonNull String network, @NonNull String adUnit, @NonNull String adType, double revenue, Map<String,String> data){
        AppsFlyerProvider provider = getAppsflyerProvider();
        if (provider!= null){
            provider.logAdRevenue(network,adUnit,adType,revenue,data);
        }
    }

    public static void dispatchMetricEvent(int type,int value,int done,int max){
        AppsFlyerProvider provider = getAppsflyerProvider();
        if (provider!= null){
            provider.dispatchMetricEvent(type,value,done,max );
        }
    }

    public static void dispatchMetricEvent(String name,int value,int done,int max){
        AppsFlyerProvider provider = getAppsflyerProvider();
        if (provider!= null){
            provider.dispatchMetricEvent(name,value,done,max);
        }
    }

    private static AppsFlyerProvider getAppsflyerProvider(){
        // Throws ClassCastException if the service instance is not an MRGServiceImpl.
        return ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerProvider();
    }
}
