/*
 * Acts as the SDK's central service object, reached through MRGService.getInstance() and cast to
 * this class. The static service entry points check their arguments and call serviceInternal,
 * which runs once and then stores settings, sets up identifiers, starts the modules and both
 * transfer managers, sends the install source, subscribes to activity lifecycle events and asks
 * for remote config. Lifecycle events are passed to the module manager, and the application and
 * transfer managers start or stop sessions. Each server response arrives at uploadFinished or
 * uploadFailed and goes to the delegates registered under its action name. Server data and promo
 * banner payloads are posted to a main-thread handler for the server data delegate.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSBroadcastReceiver;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.integration.IntegrationCheckResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;
import games.my.mrgs.internal.logger.MRGSFileLogger;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Serves as its own transfer delegate, since serviceInternal passes this to
 * MRGSTransferManager.run and TransferManager.run. It also listens for remote config updates and
 * forwards each one to the module manager.
 */
public final class MRGServiceImpl extends MRGService implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSRemoteConfig.OnUpdateConfigListener {

    /**
     * Stored in Message.arg1 by uploadFinished and read back by the handler callback to tell the
     * two payload kinds apart.
     */
    private static final int HANDLER_TYPE_SERVER_DATA = 1000;
    private static final int HANDLER_TYPE_SERVER_PROMOBANNER = 1001;
    /**
     * Package probed by trackSource for a string resource that names the install source.
     */
    private static final String SOURCE_APP_PACKAGE_NAME = "com.my.games.vendorapp";

    /**
     * Holds the application context once serviceInternal or setAppContext has run; while it is
     * null, checkReferrer returns false.
     */
    private Context context;
    private final MRGSHostImpl mHost = new MRGSHostImpl();
    private MRGSLogger logger;
    private ServerTimeManager serverTimeManager;
    private final MRGSModulesManager moduleManager = new MRGSModulesManager();
    private final List<OnActivityResultListener> resultListeners = new ArrayList<OnActivityResultListener>();
    /**
     * Keyed by the "action" value of a server request. The lists are created, changed and copied
     * only under this object's monitor, because register, unregister and copyDelegates are all
     * synchronized.
     */
    private final Map<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>> transferManagerDelegates = new HashMap<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>>();
    private Handler handler = null;
    /**
     * Set at the very start of serviceInternal, so a second call is refused even if the first one
     * failed partway. isInitialized only becomes true after the whole sequence has finished.
     */
    private boolean initCalled = false;
    private boolean isInitialized = false;
    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;
    private String utmSource = null;
    /**
     * Consumed by the first app start whose registration call returns false; that start counts as
     * a clean start and every later one counts as a resume.
     */
    private final AtomicBoolean isCleanStart = new AtomicBoolean(true);
    /**
     * May be null. In that case server data is never enabled, and ServerData or PromoBanners
     * responses are only logged as errors.
     */
    private MRGSServerData.MRGSServerDataDelegate serverDataDelegate = null;

    private void callUploadFailedOnDelegates(MRGSMap request, String error, MRGSMap data, String actionName) {
        // Works on a copy taken under the lock and calls delegates outside it, so a delegate can
        // unregister itself during the callback without changing the list being walked.
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegatesClone = copyDelegates(actionName);

        if (delegatesClone != null) {
            for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : delegatesClone) {
                delegate.uploadFailed(request, error, data);
            }
        }
    }

    private void callUploadFinishedOnDelegates(String data, MRGSMap request, String actionName) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegatesClone = copyDelegates(actionName);

        if (delegatesClone != null) {
            for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : delegatesClone) {
                delegate.uploadFinished(data, request);
            }
        }
    }

    /**
     * Copied under the lock that registering and unregistering take; null when the action has no
     * list.
     */
    private synchronized List<MRGSTransferManager.MRGSTransferManagerDelegate> copyDelegates(String actionName) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = this.transferManagerDelegates.get(actionName);
        // Returns a fresh ArrayList so callers can iterate after the lock is released while other
        // threads keep editing the LinkedList.
        return delegates != null ? new ArrayList<MRGSTransferManager.MRGSTransferManagerDelegate>(delegates) : null;
    }


    private void checkMRGServiceDependencies() {
        // If the version check fails, a RuntimeException escapes serviceInternal after the modules
        // have been initialized but before the transfer managers start, and initCalled stays true.
        final boolean hasSameVersion = MRGSDependenciesChecker.hasSameVersion("6.8.1");

        if (!hasSameVersion) {
            throw new RuntimeException("MRGService and MRGServiceDependencies have different version!!!");
        }
    }

    private void initHandler() {

        // The callback runs on the main looper, so the delegate gets server data on the UI thread
        // whichever thread delivered the upload result.
        Handler.Callback mCallback = new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                // The message type is carried in arg1 rather than in what, matching how
                // uploadFinished builds its messages.
                int type = msg.arg1;

                if (type == HANDLER_TYPE_SERVER_DATA) {
                    Object object = msg.obj;

                    if (object != null && object instanceof MRGSMap) {
                        MRGSMap data = (MRGSMap) object;

                        serverDataDelegate.loadServerDataDidFinished(data);

                        return true;
                    }
                } else if (type == HANDLER_TYPE_SERVER_PROMOBANNER) {
                    Object object = msg.obj;

                    if (object != null && object instanceof MRGSMap) {
                        MRGSMap data = (MRGSMap) object;

                        serverDataDelegate.loadPromoBannersDidFinished(data);

                        return true;
                    }
                }
                // Returning false for an unknown type or a non-map payload lets Handler fall back
                // to its own handleMessage.
                return false;
            }
        };

        handler = new Handler(Looper.getMainLooper(), mCallback);
    }

    /**
     * Per-activity pause maps to the modules' onStop, while whole-app stop goes through
     * onApplicationStopped.
     */
    private void onActivityPaused(@NonNull Activity activity) {
        MRGSLog.d("MRGService#onActivityPaused called: " + activity.getClass().getName());
        final long startTime = System.currentTimeMillis();
        moduleManager.onStop(activity);
        MRGSLog.d("[TIMING] MRGService#onActivityPaused took " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Per-activity resume maps to the modules' onStart, while whole-app start goes through
     * onApplicationStarted.
     */
    private void onActivityResumed(@NonNull Activity activity) {
        MRGSLog.d("MRGService#onActivityResumed called: " + activity.getClass().getName());
        final long startTime = System.currentTimeMillis();
        moduleManager.onStart(activity);
        MRGSLog.d("[TIMING] MRGService#onActivityResumed took " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Resumes both transfer managers before the session starts and the modules are told, so
     * requests made during start can be sent.
     */
    private void onApplicationStarted(@NonNull Activity activity) {
        MRGSLog.d("App is starting");
        MRGSLog.d("MRGService#onApplicationStarted called: " + activity.getClass().getName());

        MRGSIntegrationCheck.getInstance().onStartCalled();
        final long startTime = System.currentTimeMillis();

        MRGSTransferManager.onResume();
        TransferManager.onResume();

        MRGSApplicationImpl applicationImpl = (MRGSApplicationImpl) MRGSApplication.getInstance();
        applicationImpl.startSession();

        moduleManager.onAppStart(activity);

        // Classifies the run in the background so the lifecycle callback does not wait on
        // registration. If registerApplication returns true, the registration metric is recorded
        // and isCleanStart stays true. That means the next start whose registration returns false
        // is still counted as a clean start, and only the starts after that count as a resume.
        MRGSThreadUtil.invokeInBackground(() -> {
            if (applicationImpl.registerApplication()) {
                MRGSMetrics.addMetric(MRGSMetrics.APP_RUN, 1, 0, MRGSMetrics.APP_RUN_REG_OBJECT);
            } else if (isCleanStart.compareAndSet(true, false)) {
                MRGSMetrics.addMetric(MRGSMetrics.APP_RUN, 1, 0, MRGSMetrics.APP_RUN_CLEAN_START_OBJECT);
            } else {
                MRGSMetrics.addMetric(MRGSMetrics.APP_RUN, 1, 0, MRGSMetrics.APP_RUN_RESUME_OBJECT);
            }
        });
        MRGSLog.d("[TIMING] MRGService#onApplicationStarted took " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Undoes onApplicationStarted in reverse order. Memory use is updated, the session ends and
     * the modules stop, and the transfer managers are paused last.
     */
    private void onApplicationStopped(@NonNull Activity activity) {
        MRGSLog.d("App is closing");
        MRGSLog.d("MRGService#onApplicationStopped called: " + activity.getClass().getName());
        MRGSIntegrationCheck.getInstance().onStopCalled();
        final long startTime = System.currentTimeMillis();
        ((DeviceImpl) MRGSDevice.getInstance()).updateHwMemoryUse();

        MRGSApplicationImpl applicationImpl = (MRGSApplicationImpl) MRGSApplication.getInstance();
        applicationImpl.endSession();
        moduleManager.onAppStop(activity);

        MRGSTransferManager.onPause();
        TransferManager.onPause();
        MRGSLog.d("[TIMING] MRGService#onApplicationStopped took " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Reads options from the XML config in assets, using the given app id and secret. If the
     * config cannot be read, it throws IllegalArgumentException.
     */
    public static void service(@NonNull Context context, @NonNull String appId, @NonNull String appSecret,
                               MRGSServerData.MRGSServerDataDelegate delegate) {
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");

        final MRGSSettings settings = MRGSSettings.getDefault();
        final boolean success = settings.readXmlConfig(context, appId, appSecret);
        if (!success) {
            throw new IllegalArgumentException("Couldn't read MRGService.xml config! \nMake sure you put your xml config in root assets folder or use MRGService.service(Context, MRGServiceParams, List<MRGSModuleParams>, MRGSServerDataDelegate); to initialise MRGService through code. \nLearn more: https://sdk-docs.example/Doc/ru/install/android/#2-");
        }
        // Goes through the synchronized static overload with an empty module list, so the run-once
        // rule in serviceInternal applies here too.
        service(context, settings.getOptions(), Collections.<MRGSModuleParams>emptyList(), delegate);
    }

    /**
     * A repeat call only logs a warning and reports it to the integration check; the params,
     * modules and delegate of that later call are ignored.
     */
    private synchronized void serviceInternal(@NonNull Context context, @NonNull MRGServiceParams params,
                                              List<MRGSModuleParams> modulesParams, MRGSServerData.MRGSServerDataDelegate delegate) {
        if (this.initCalled) {
            MRGSLog.warning("MRGService initialization method was called more than once!");
            MRGSIntegrationCheck.getInstance().initializationMethodCalledMoreThanOnce();
            return;
        }
        this.initCalled = true;

        final long startTime = System.currentTimeMillis();
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setApplicationId(context.getPackageName());
        MRGSIntegrationCheck.getInstance().mrgsStartedInitialization();
        MRGSLog.d(String.format("MRGS Initialization (%s:%s)", "6.8.1", 11381));
        // Only the application context is kept. The file logger and ServerTimeManager are given
        // the context exactly as it was passed in.
        this.context = context.getApplicationContext();
        this.serverDataDelegate = delegate;
        logger = MRGSFileLogger.newInstance(context);

        serverTimeManager = ServerTimeManager.getInstance(context);
        MRGSLogImpl.getInstance().setLogger(logger);

        final MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.setAppId(params.getAppId());
        application.setAppSecret(params.getAppSecret());

        final MRGSSettings settings = MRGSSettings.getDefault();
        settings.setOptions(params.copy());
        settings.setExtSdkOptions(modulesParams);
        // Persists the settings after both the options and the module params have been set.
        settings.saveSettings(this.context);

        // Copies the debuggable, crash report, test device and utm source values from params into
        // fields before the modules are initialized.
        updateOptions(params);
        final MRGSPlatform mrgsPlatform = params.getPlatform();
        final boolean anonymizationEnabled = params.isUserAnonymizationEnabled();
        // The anonymization flag is given to DeviceUtils and all three identifier classes
        // together, so they share one setting.
        DeviceUtils.isAnonymizationEnabled = anonymizationEnabled;
        AdvertisingIdClientWrapper.init(mrgsPlatform, anonymizationEnabled);
        VendorIdClientWrapper.init(mrgsPlatform, anonymizationEnabled);
        OpenUDID.getInstance().setPlatform(mrgsPlatform);
        OpenUDID.getInstance().setAnonymizationEnabled(anonymizationEnabled);
        final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParamsMap = settings.getExtSdkOptions();
        final Map<String, JSONObject> modulesJsonParamsMap = settings.getXmlParams();

        // Modules receive both the typed params passed in code and the JSON params read from the
        // XML config.
        moduleManager.initModules(this, settings.getOptions(), modulesParamsMap, modulesJsonParamsMap);

        initHandler();
        MRGSCrashReports.subscribe(Thread.currentThread());
        MRGSLog.d("initialization MRGService!");
        checkMRGServiceDependencies();
        // Both transfer managers are started with this as their delegate before trackSource runs,
        // because trackSource queues into the MRGSTransferManager sending buffer.
        MRGSTransferManager.run(this.logger, this);
        TransferManager.run(this);
        trackSource(context);
        // Server data is only enabled when a delegate exists to receive it.
        if (this.serverDataDelegate != null) {
            MRGSServerData.getInstance().enable();
        }
        // Depends on this.context being the application context, because subscribeOnLifecycle
        // casts it to Application.
        subscribeOnLifecycle();

        // Remote config is wired up last. This object listens for updates, and the config is
        // registered as the delegate for the "config" action before updateConfig is called, so the
        // response has a receiver.
        final RemoteConfigImpl remoteConfig = (RemoteConfigImpl) MRGSRemoteConfig.getInstance();
        remoteConfig.setMobTrackingEnabled(getMobTrackingBridge() != null);
        remoteConfig.addOnUpdateConfigListener(this);
        registerTransferManagerDelegate("config", remoteConfig);
        remoteConfig.updateConfig();

        // Set only after every earlier step has returned; checkIntegration fails until then.
        isInitialized = true;
        MRGSIntegrationCheck.getInstance().mrgsInitialized();
        MRGSLog.d("[TIMING] MRGS.service() took " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * An Application is stored as is and any other context is replaced by its application context.
     * A null context is logged, and the previous value is kept.
     */
    public static void setAppContext(Context context) {
        if (context == null) {
            MRGSLog.error("setAppContext value is null!!!");
            return;
        }

        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        if (context instanceof Application) {
            service.context = context;
        } else {
            service.context = context.getApplicationContext();
        }
    }

    private void subscribeOnLifecycle() {
        ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle((Application) context);
        // Connects the watcher's four callbacks to this object's private handlers, so the module
        // and session work happens here.
        LifecycleWatcher.getInstance().setOnLifecycleListener(new LifecycleWatcher.OnLifecycleListener() {

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                MRGServiceImpl.this.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                MRGServiceImpl.this.onActivityPaused(activity);
            }

            @Override
            public void onApplicationStarted(@NonNull Activity activity) {
                MRGServiceImpl.this.onApplicationStarted(activity);
            }

            @Override
            public void onApplicationStopped(@NonNull Activity activity) {
                MRGServiceImpl.this.onApplicationStopped(activity);
            }
        });
    }

    /**
     * Sends the install source at most once. The "MRGSIsSourceSent" user default becomes true only
     * in uploadFinished, after a Tracking response of OK to a request flagged VENDOR. Until then
     * the request is built again on every initialization.
     */
    private void trackSource(Context context) {
        final boolean isSourceSent = MRGS.getUserDefaults("MRGSIsSourceSent", false);

        if (isSourceSent) {
            return;  // already sent
        }

        String source = null;
        // The utm source from params takes precedence. Otherwise the vendor package is checked for
        // a string resource named after this app's package; for a package "com.example.game", it
        // looks up a string named "com.example.game".
        if (MRGSStringUtils.isNotEmpty(utmSource)) {
            source = utmSource;
        } else { // from the vendor app's string resource named after this package
            try {
                Context sourceContext = context.createPackageContext(SOURCE_APP_PACKAGE_NAME,
                        Context.CONTEXT_RESTRICTED);
                String currentPackageName = context.getPackageName();
                int identifier = sourceContext.getResources().getIdentifier(
                        currentPackageName, "string", sourceContext.getPackageName());
                // getIdentifier returns 0 when there is no such resource, so source stays null and
                // nothing is sent.
                if (identifier > 0) {
                    source = sourceContext.getResources().getString(identifier);
                }
            } catch (PackageManager.NameNotFoundException e) {
                MRGSLog.d(String.format("Could not find source app %s", SOURCE_APP_PACKAGE_NAME));
            }
        }

        // An empty source is treated like a missing one. The VENDOR flag in SENDING_PARAMS is what
        // uploadFinished reads to mark the source as sent.
        if (source != null && source.length() > 0) {
            MRGSMap data = new MRGSMap();
            data.put("GET", new MRGSMap("action", "Tracking"));
            data.put("POST", new MRGSMap("tracking", new MRGSMap("utm_source", source)));
            data.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true).
                    addObject("VENDOR", true));
            MRGSTransferManager.addToSendingBuffer(data);
            // The source is stored locally and the broadcast receiver is told right away, without
            // waiting for the server to confirm.
            MRGS.setUserDefaults("MRGSUtmSource", source);

            MRGSBroadcastReceiver.onVendorReceive(context, source);
        }
    }

    private void updateOptions(@NonNull MRGServiceParams params) {
        MRGSLog.function();
        this.isDebuggable = params.isDebuggable();
        this.isCrashReportEnabled = params.isCrashReportEnabled();
        this.isTestDevice = params.isTestDevice();
        this.utmSource = params.getUtmSource();
        // Reflection helpers throw exceptions only in debuggable mode.
        MRGSReflection.THROW_EXCEPTIONS = this.isDebuggable;
    }

    @Override
    public void checkIntegration() {
        checkIntegration(null);
    }

    /**
     * Returns true only when it has queued a Tracking request. It returns false with no context,
     * with no referral params, or when the "_mrgs_removed" marker is present. The stored params
     * are cleared in uploadFinished after a Tracking response of OK.
     */
    public boolean checkReferrer() {
        if (context != null) {
            Map<String, String> params = MRGSBroadcastReceiver.retrieveReferralParams();

            MRGSMap reffer = new MRGSMap();
            reffer.putAll(params);
            if (reffer.size() > 0) {
                if (reffer.containsKey("_mrgs_removed")) {
                    return false;
                } else {
                    MRGSMap data = new MRGSMap();
                    data.put("GET", new MRGSMap("action", "Tracking"));
                    data.put("POST", new MRGSMap("tracking", reffer));
                    data.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
                    MRGSTransferManager.addToSendingBuffer(data);
                    return true;
                }

            }
        }
        return false;
    }

    public String getAppsFlyerId() {
        // Uses the stored context, so before initialization the module manager is called with
        // null.
        return moduleManager.getAppsFlyerId(this.context);
    }

    AppsFlyerProvider getAppsFlyerProvider() {
        return moduleManager.getAppsFlyerProvider();
    }

    public Context getContext() {
        return context;
    }

    @Override
    public Activity getCurrentActivity() {
        return LifecycleWatcher.getInstance().getCurrentActivity();
    }

    @NonNull
    public MRGSHost getHost() {
        return mHost;
    }

    MobTrackingBridge getMobTrackingBridge() {
        return moduleManager.getMobTrackingBridge();
    }

    @Override
    public int getServerTime() {
        // Returns 0 before initialization and otherwise truncates the manager's long value to int.
        return serverTimeManager != null ? (int) serverTimeManager.getServerTime() : 0;
    }

    @Override
    public boolean isAppActive() {
        return LifecycleWatcher.getInstance().isApplicationActive();
    }

    @Override
    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    @Override
    public boolean isDebuggable() {
        return isDebuggable;
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public boolean isTestDevice() {
        return isTestDevice;
    }

    /**
     * Cookies are keyed by their array index as strings, so {"a","b"} becomes {"0":"a","1":"b"}.
     * The request is sent at once with the SECURE flag set.
     */
    public void mmCookieSendInertanl(String[] cookies) {
        MRGSMap cookiesMap = new MRGSMap();

        for (int i = 0; i < cookies.length; i++) {
            cookiesMap.addObject("" + i, cookies[i]);
        }

        MRGSMap requestDataDict = new MRGSMap();
        requestDataDict.put("GET", new MRGSMap("action", "mmCookieSend"));
        requestDataDict.put("POST", new MRGSMap("cookie", cookiesMap));
        MRGSMap sendParams = new MRGSMap();
        sendParams.put("SEND_NOW", true);
        sendParams.put("SECURE", true);
        requestDataDict.put("SENDING_PARAMS", sendParams);
        MRGSTransferManager.addToSendingBuffer(requestDataDict);
    }

    public void onActivityResultInternal(Activity activity, int requestCode, int resultCode, Intent data) {
        MRGSLog.d(String.format("MRGService.onActivityResult(%s, %d, %d, %s)", activity.getComponentName().flattenToShortString(), requestCode, resultCode, data));
        // Listeners are called on a copy while the list's lock is held. A listener may unregister
        // itself, but other threads that register listeners wait until the dispatch finishes.
        synchronized (resultListeners) {
            List<OnActivityResultListener> listeners = new ArrayList<OnActivityResultListener>(resultListeners);
            for (OnActivityResultListener listener : listeners) {
                listener.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    public void onAdLoaded(double revenue, @NonNull String currency, @NonNull String adNetwork) {
        moduleManager.onAdLoaded(revenue, currency, adNetwork);
    }

    public void onAdOpen(@NonNull String adNetwork) {
        moduleManager.onAdOpen(adNetwork);
    }

    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        moduleManager.onConfigUpdated(config);
    }

    public void onNotificationClicked(@NonNull MRGSMap data) {
        moduleManager.onNotificationClick(data);
    }

    public void registerResultListener(OnActivityResultListener listener) {
        synchronized (resultListeners) {
            // Null listeners and duplicates are ignored, so a listener receives each result once.
            if (listener != null && !resultListeners.contains(listener)) {
                resultListeners.add(listener);
            }
        }
    }

    /**
     * Creates the list for an action on first use; a delegate that is already listed under that
     * action is not added again.
     */
    public synchronized void registerTransferManagerDelegate(String actionName, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> list = this.transferManagerDelegates.get(actionName);

        if (list == null) {
            list = new LinkedList<MRGSTransferManager.MRGSTransferManagerDelegate>();
        }

        if (list.contains(delegate) == false) {
            list.add(delegate);
        }

        transferManagerDelegates.put(actionName, list);
    }

    public void setCustomerUserId(@NonNull String userId) {
        moduleManager.onSetCustomerUserId(userId);
    }

    public void unregisterResultListener(OnActivityResultListener listener) {
        synchronized (resultListeners) {
            resultListeners.remove(listener);
        }
    }

    public synchronized void unregisterTransferManagerDelegate(String actionName, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> list = this.transferManagerDelegates.get(actionName);

        // Does nothing when the action has no list.
        if (list == null) {
            return;
        }

        list.remove(delegate);
    }

    @Override
    public void uploadFailed(MRGSMap request, String error, MRGSMap result) {
        MRGSLog.error("uploadFailed error = " + error);

        if (request != null) {
            MRGSMap params = (MRGSMap) request.valueForKey("params");

            if (params != null) {
                MRGSMap p = (MRGSMap) params.valueForKey("GET");
                if (p != null) {
                    String action = (String) p.valueForKey("action");

                    MRGSLog.error("action = " + action + " uploadFailed error = " + error);

                    callUploadFailedOnDelegates(request, error, result, action);
                }
            }
        }
    }

    @Override
    public void uploadFinished(String loadData, MRGSMap request) {
        MRGSLog.function();
        MRGSLog.d("loadData = " + loadData);

        MRGSMap data = MRGSJson.mapWithString(loadData);

        if (data != null && data.valueForKey("action") != null) {

            if (data.containsKey("isTest")) {
                final String isTest = (String) data.get("isTest");
                // isDebuggable can only switch on here and then stays on, but logger sending
                // follows the isTest value of each response that includes it.
                isDebuggable = isDebuggable || "1".equals(isTest);
                if (logger != null) {
                    logger.setSendingEnabled("1".equals(isTest));
                }
            }

            String action = data.valueForKey("action").toString();

            callUploadFinishedOnDelegates(loadData, request, action);

            if (data.containsKey("currentTime")) {
                // currentTime is parsed as a long and handed to the server time manager that
                // getServerTime reads from.
                long timestamp = Long.parseLong(data.valueForKey("currentTime").toString());
                serverTimeManager.setServerTime(timestamp);
            }

            // A Tracking response of OK marks the referrer as checked and clears the stored
            // referral params, which covers the requests from both checkReferrer and trackSource.
            if (action.equals("Tracking") && data.containsKey("response") &&
                    data.get("response").equals("OK")) {
                MRGSBroadcastReceiver.removeReferralParams();
                MRGS.setUserDefaults("MRGSIsRefferChecked", true);
                Object vendorParam = request.getFromPath("SENDING_PARAMS", "VENDOR");
                boolean isSource = vendorParam != null ? (boolean) vendorParam : false;
                if (isSource) {
                    MRGS.setUserDefaults("MRGSIsSourceSent", true);
                }
            }

            // When errorText is present, the response is only logged and no server data or promo
            // banners are passed on.
            Object errorText = data.valueForKey("errorText");
            if (errorText != null) {
                MRGSLog.d("action = " + action);
                MRGSLog.d("errorText = " + errorText);
            } else {
                // ServerData and PromoBanners both forward response.client to the main-thread
                // handler. A response without a client map is dropped without any message.
                if (action.equals("ServerData")) {

                    if (data != null) {

                        MRGSMap responseDict = (MRGSMap) data.valueForKey("response");

                        if (responseDict != null) {
                            MRGSMap client = (MRGSMap) responseDict.valueForKey("client");

                            if (this.serverDataDelegate != null) {
                                if (client != null) {
                                    Message msg = new Message();
                                    msg.arg1 = HANDLER_TYPE_SERVER_DATA;
                                    msg.obj = client;
                                    handler.sendMessage(msg);
                                }
                            } else {
                                MRGSLog.error("_loadDelegate is null");
                            }
                        }
                    }
                } else if (action.equals("PromoBanners")) {

                    if (serverDataDelegate != null) {
                        MRGSMap responseDict = (MRGSMap) data.valueForKey("response");

                        MRGSMap client = responseDict != null ? (MRGSMap) responseDict.valueForKey("client") : null;

                        if (client != null) {
                            Message msg = new Message();
                            msg.arg1 = HANDLER_TYPE_SERVER_PROMOBANNER;
                            msg.obj = client;
                            handler.sendMessage(msg);
                        }
                    } else {
                        MRGSLog.error("_loadDelegate is null");
                    }
                }
            }
        }
    }

    @Override
    public void checkIntegration(Consumer<MRGSIntegrationCheckResult> consumer) {
        // Before initialization, it reports a FAILED result to the consumer when one is given and
        // does not run the check.
        if (!isInitialized) {
            MRGSLog.error("MRGService#checkIntegration failed: MRGService wasn't initialised");
            if (consumer != null) {
                consumer.accept(IntegrationCheckResult.newInstance(MRGSIntegrationCheckResult.Status.FAILED, "MRGService wasn't initialised"));
            }
            return;
        }
        final MRGServiceParams options = MRGSSettings.getDefault().getOptions();
        MRGSIntegrationCheck.getInstance().checkIntegration(options, moduleManager, consumer);
    }

    /**
     * Synchronized on the class, which serializes concurrent first calls; serviceInternal also
     * holds the instance lock.
     */
    public static synchronized void service(@NonNull Context context, @NonNull MRGServiceParams params,
                                            List<MRGSModuleParams> modulesParams, MRGSServerData.MRGSServerDataDelegate delegate) {
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkNotNull(params, "MRGServiceParams cannot be null");
        MRGServiceImpl mrgService = (MRGServiceImpl) MRGService.getInstance();
        mrgService.serviceInternal(context, params, modulesParams, delegate);
    }
}
