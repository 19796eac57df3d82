/*
 * Connects the analytics singleton to the SDK's module lifecycle. init finds the AppsFlyer params
 * and lets AnalyticsImpl decide whether analytics is on. Only then does it set up ad revenue
 * logging, payment forwarding and metric forwarding, recording each step in the integration
 * diagnostics. onAppStart starts AppsFlyer on the first app start and logs a session on each later
 * one. Ad revenue, metric events, the customer user id and AppsFlyer id requests from the rest of
 * the SDK all go to the AppsFlyer facade.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Analytics module, loaded by reflection. It starts AppsFlyer from MRGSAppsFlyerParams (given in
 * code, or the "AppsFlyer" entry of the XML config's ExternalSDK), forwards validated payments
 * (BankCheckReceipt answers) and, when asked to, metrics, and is the SDK's AppsFlyerProvider.
 */
final class MRGSAnalyticsModule extends MRGSLifecycleModule implements AppsFlyerProvider {
    /**
     * The SDK's ad revenue figures are in US dollars.
     */
    private static final String AD_REVENUE_CURRENCY = "USD";
    private static final String J_PLACEMENT = "placement";

    /**
     * The cast holds because getInstance only ever creates an AnalyticsImpl.
     */
    private final AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
    private boolean isEnabled;
    private boolean isForwardMetricsEnabled;
    private boolean isStarted;

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    @NonNull
    @Override
    public String getVersionString() {
        // Joined as "version:build".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> jsonByName) {
        final AnalyticsDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class);
        final MRGSAppsFlyerParams appsFlyerParams = AppsFlyerUtils.findParams(moduleParams, jsonByName);
        // The params are recorded in the diagnostics even when analytics turns out to be off.
        diagnostic.setParams(appsFlyerParams);
        isEnabled = analytics.init(MRGService.getAppContext(), params, appsFlyerParams);
        diagnostic.setEnabled(isEnabled);
        // Returning false leaves isEnabled false, so onAppStart does nothing afterwards.
        if (!isEnabled) {
            return false;
        }
        diagnostic.initialized();
        AppsFlyerAdRevenueWrapper.initialize((Application) MRGService.getAppContext());

        if (appsFlyerParams.isForwardPaymentsEnabled()) {
            ((MRGServiceImpl) service).registerTransferManagerDelegate("BankCheckReceipt", new BillingCheckHandler());
            diagnostic.forwardPaymentsEnabled();
        }
        isForwardMetricsEnabled = appsFlyerParams.isForwardMetricsEnabled();
        if (isForwardMetricsEnabled) {
            diagnostic.forwardMetricsEnabled();
        }
        return true;
    }

    /**
     * The app's first start starts AppsFlyer; each later one is one more session.
     */
    @Override
    public void onAppStart(@NonNull Activity activity) {
        if (!isEnabled) {
            return;
        }
        // isStarted is never reset here, so start runs once per process; example: three app starts
        // give one start and two sessions.
        if (isStarted) {
            analytics.trackTotalSession();
        } else {
            isStarted = true;
            analytics.start(activity);
            MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class).start();
        }
    }

    @Override
    public void logAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork, @NonNull String placement,
                             double amount, Map<String, String> params) {
        final Map<String, String> values = params != null ? new HashMap<>(params) : new HashMap<String, String>();
        // Put after copying the caller's params, so a "placement" key among them is replaced by
        // the placement argument.
        values.put(J_PLACEMENT, placement);
        AppsFlyerAdRevenueWrapper.logAdRevenue(monetizationNetwork, mediationNetwork, AD_REVENUE_CURRENCY, amount, values);
    }

    /**
     * The arguments come in MRGSMetrics.addMetric's order: metric, value, level, object id.
     */
    @Override
    public void dispatchMetricEvent(int metricId, int value, int level, int objectId) {
        // The id becomes the event name; example: metric -2 with value 1 is sent as event "-2"
        // with value 1.
        dispatchMetricEvent(String.valueOf(metricId), value, level, objectId);
    }

    @Override
    public void dispatchMetricEvent(String metricCode, int value, int level, int objectId) {
        // Metrics are dropped silently unless forwarding was switched on in init.
        if (!isForwardMetricsEnabled) {
            return;
        }
        final Map<String, Object> values = new HashMap<>();
        values.put("value", value);
        values.put("level", level);
        values.put("objectId", objectId);
        analytics.getAppsFlyer().sendEvent(metricCode, values);
    }

    /**
     * The id goes through AppsFlyerImpl, which drops it once the device id has taken the customer
     * user id's place.
     */
    @Override
    public void setCustomerUserId(@NonNull String id) {
        ((AppsFlyerImpl) analytics.getAppsFlyer()).setCustomerUserId(id);
    }

    @NonNull
    @Override
    public String getAppsFlyerId() {
        return analytics.getAppsFlyer().getAppsFlyerId();
    }
}
