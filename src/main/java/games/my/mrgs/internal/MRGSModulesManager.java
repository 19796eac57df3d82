/*
 * Discovers optional modules by reflection, initialises them once, and then fans out callbacks to
 * them. These cover lifecycle, ads, remote config, integration checks and notification clicks, and
 * each goes to every module implementing the matching interface. During init it remembers which
 * successful module is the AppsFlyer provider and which is the mob tracking bridge, so callers can
 * reach them directly. initModules must run before the callbacks do anything; until then the
 * module list is empty and every broadcast is a no-op.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.advertising.MRGSAdvertisingProvider;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.notification.NotificationListener;
import games.my.mrgs.internal.utils.AppsFlyerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class MRGSModulesManager implements OnIntegrationInterceptor {
    /**
     * Empty until initModules. It then holds every module that was constructed, including ones
     * whose init returned false or threw, so callbacks still reach those.
     */
    private List<MRGSModule> mrgsModules = new ArrayList<>();
    /**
     * Set only from a module whose init returned true; if several modules qualify, the last one in
     * enum order wins.
     */
    private AppsFlyerProvider appsFlyerProvider;
    private MobTrackingBridge mobTrackingBridge;

    @NonNull
    private List<MRGSModule> createModules() {
        // Sized for the case where every listed module is present.
        List<MRGSModule> modules = new ArrayList<>(MRGSModules.values().length);
        for (MRGSModules module : MRGSModules.values()) {
            String path = module.fullName();
            // Classes that cannot be found are skipped without logging.
            if (MRGSReflection.isClassExists(path)) {
                MRGSReflection.Instance instance = MRGSReflection.createDeclaredInstance(path);
                // A failed construction is logged by MRGSReflection and leaves a null instance,
                // which is skipped here.
                if (instance.getOriginalInstance() != null) {
                    modules.add((MRGSModule) instance.getOriginalInstance());
                }
            }
        }
        return modules;
    }

    /**
     * Prefers the registered provider module; without one it falls back to AppsFlyerUtils reading
     * from the given context.
     */
    public String getAppsFlyerId(Context context) {
        if (appsFlyerProvider != null) {
            return appsFlyerProvider.getAppsFlyerId();
        } else {
            return AppsFlyerUtils.getAppsFlyerId(context);
        }
    }

    public AppsFlyerProvider getAppsFlyerProvider() {
        return appsFlyerProvider;
    }

    public MobTrackingBridge getMobTrackingBridge() {
        return mobTrackingBridge;
    }

    public void initModules(@NonNull MRGService mrgService,
                     @NonNull MRGServiceParams mrgServiceParams,
                     @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                     @NonNull Map<String, JSONObject> clientConfig) {
        // Makes init a one-time step, but if discovery found no modules, a later call will try
        // discovery again.
        if (mrgsModules.isEmpty()) {
            mrgsModules = createModules();
            for (MRGSModule module : mrgsModules) {
                try {
                    // A true result means the module is usable; only then is it checked for the
                    // provider and bridge roles.
                    if (module.init(mrgService, mrgServiceParams, moduleParams, clientConfig)) {
                        MRGSLog.d(String.format("Module %s (%s) was initialised", module.getName(), module.getVersionString()));
                        if (module instanceof AppsFlyerProvider) {
                            appsFlyerProvider = (AppsFlyerProvider) module;
                            MRGSLog.d("ModuleManger: AppsFlyerProvider was found");
                        }
                        if (module instanceof MobTrackingBridge) {
                            mobTrackingBridge = (MobTrackingBridge) module;
                            MRGSLog.d("MobTrackingBridge was found");
                        }
                    } else {
                        MRGSLog.d("Couldn't initialise module " + module.getName() + "!!!");
                        // A false return only marks that some SDK failed to initialise, while a
                        // thrown error is recorded with the module name and message.
                        MRGSIntegrationCheck.getInstance().setSomeSdkWasNotInitialized();
                    }
                } catch (Throwable e) {
                    MRGSLog.error("Couldn't initialise module " + module.getName() + " : " + e.getMessage());
                    MRGSIntegrationCheck.getInstance().addProblems(module.getName(), e.getMessage());
                }
            }
        }
    }

    public void onAdLoaded(double price, @NonNull String currency, @NonNull String adUnit) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSAdvertisingProvider) {
                ((MRGSAdvertisingProvider) module).onAdLoaded(price, currency, adUnit);
            }
        }
    }

    public void onAdOpen(@NonNull String adUnit) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSAdvertisingProvider) {
                ((MRGSAdvertisingProvider) module).onAdOpen(adUnit);
            }
        }
    }

    /**
     * Lifecycle listeners get separate onAppStart/onAppStop and onStart/onStop calls; these are
     * distinct methods invoked by distinct manager entry points.
     */
    public void onAppStart(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onAppStart(activity);
            }
        }
    }

    public void onAppStop(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onAppStop(activity);
            }
        }
    }

    public void onConfigUpdated(@NonNull MRGSConfig config) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                ((MRGSRemoteConfig.OnUpdateConfigListener) module).onConfigUpdated(config);
            }
        }
    }

    /**
     * The manager is itself an interceptor and relays both integration callbacks to each module
     * that is also one.
     */
    @Override
    public void onIntegrationResult(@NonNull CheckIntegrationResult result) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof OnIntegrationInterceptor) {
                ((OnIntegrationInterceptor) module).onIntegrationResult(result);
            }
        }
    }

    @Override
    public void onInterceptRequest(@NonNull CheckIntegrationRequest request) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof OnIntegrationInterceptor) {
                ((OnIntegrationInterceptor) module).onInterceptRequest(request);
            }
        }
    }

    public void onNotificationClick(MRGSMap event) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof NotificationListener) {
                ((NotificationListener) module).onNotificationClicked(event);
            }
        }
    }

    /**
     * Dropped when no AppsFlyer provider module initialised.
     */
    public void onSetCustomerUserId(@NonNull String customerUserId) {
        if (appsFlyerProvider != null) {
            appsFlyerProvider.setCustomerUserId(customerUserId);
        }
    }

    public void onStart(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onStart(activity);
            }
        }
    }

    public void onStop(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onStop(activity);
            }
        }
    }
}
