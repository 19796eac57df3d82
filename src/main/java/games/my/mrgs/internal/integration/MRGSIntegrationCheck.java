/*
 * Other SDK parts report lifecycle and initialization flags through the synchronized setters, and
 * modules register DiagnosticInfo singletons through getDiagnosticInfo. checkIntegration builds a
 * CheckIntegrationRequest, lets the interceptor add its fields, registers this object as the
 * transfer delegate for the action, then queues the request. The answer arrives in uploadFinished
 * or uploadFailed. Both end in finish, which takes every pending callback at once, logs the report
 * and delivers it on the UI thread. makeResult joins the server answer, the collected flags and
 * the diagnostics into one text with optional Settings, Problems and Recommendations sections.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects what the SDK and its modules report about their integration. checkIntegration asks the
 * server to check the application's settings ("CheckIntegration" legacy request, POST fields from
 * the core and the modules) and makes one report of its answer, the collected state, each
 * DiagnosticInfo and the problems added with addProblems.
 */
public final class MRGSIntegrationCheck implements MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * Prefixes every problem and recommendation line this class adds itself, and opens the state
     * block of the report.
     */
    private static final String TAG = "MRGService";
    /**
     * Names of the POST fields the core puts into the request; modules add theirs through the
     * interceptor.
     */
    private static final String KEY_BUNDLE_ID = "bundle_id";
    private static final String KEY_PLATFORM = "platform";

    /**
     * Volatile so the unlocked first read in getInstance sees a fully built instance.
     */
    private static volatile MRGSIntegrationCheck instance;

    /**
     * One instance per class, in the order of first use; that order is the order of the report.
     */
    private static final Map<Class<? extends DiagnosticInfo>, DiagnosticInfo> diagnostics = new LinkedHashMap<>();

    /**
     * Holds "source: message" lines from addProblems; the shown code never clears it, so every
     * report repeats all of them.
     */
    private final List<String> problems = new ArrayList<>();
    /**
     * Callbacks of the checks sent and not answered yet; an answer serves all of them.
     */
    private final List<Consumer<MRGSIntegrationCheckResult>> pendingCallbacks = new ArrayList<>();
    /**
     * The interceptor from the last checkIntegration call; uploadFinished reads it under the lock.
     */
    @Nullable
    private OnIntegrationInterceptor interceptor;
    /**
     * Null until the first checkIntegration call; makeResult then shows an empty platform and no
     * params line.
     */
    @Nullable
    private MRGServiceParams params;
    /**
     * Empty until setApplicationId; it is sent as bundle_id and compared with the server's id.
     */
    @NonNull
    private String applicationId = "";
    /**
     * These flags only ever turn true through the setters below; none is reset, and makeResult
     * reads them all under the same lock.
     */
    private boolean isStartCalled;
    private boolean isStopCalled;
    private boolean isInitializationStarted;
    private boolean isInitialized;
    private boolean isInitializationCalledMoreThanOnce;
    private boolean isSomeSdkNotInitialized;
    private boolean isUserAuthorized;

    private MRGSIntegrationCheck() {
    }

    @NonNull
    public static MRGSIntegrationCheck getInstance() {
        // Reads the volatile field once, so the fast path costs one volatile read.
        MRGSIntegrationCheck localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSIntegrationCheck.class) {
                // Checks again under the lock, since another thread may have created the instance
                // after the first check.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MRGSIntegrationCheck();
                }
            }
        }
        return localInstance;
    }

    /**
     * Creates the diagnostic on first use through its private no-arg constructor.
     */
    @NonNull
    public static <T extends DiagnosticInfo> T getDiagnosticInfo(@NonNull Class<T> diagnosticClass) {
        // makeResult holds this same lock while it iterates, so a diagnostic created meanwhile
        // waits rather than changing the map during the loop.
        synchronized (diagnostics) {
            DiagnosticInfo info = diagnostics.get(diagnosticClass);
            if (info == null) {
                try {
                    // getDeclaredConstructor finds the private no-arg constructor, and
                    // setAccessible lets it be called from here.
                    final Constructor<T> constructor = diagnosticClass.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    info = constructor.newInstance();
                } catch (Exception e) {
                    // Any reflection failure becomes an unchecked exception; nothing is stored, so
                    // the next call tries again.
                    throw new IllegalStateException("Couldn't create " + diagnosticClass.getName(), e);
                }
                diagnostics.put(diagnosticClass, info);
            }
            // The map is keyed by class, so the stored value is always an instance of it.
            return diagnosticClass.cast(info);
        }
    }

    public synchronized void onStartCalled() {
        isStartCalled = true;
    }

    public synchronized void onStopCalled() {
        isStopCalled = true;
    }

    public synchronized void setApplicationId(@NonNull String applicationId) {
        this.applicationId = applicationId;
    }

    public synchronized void mrgsStartedInitialization() {
        isInitializationStarted = true;
    }

    public synchronized void mrgsInitialized() {
        isInitialized = true;
    }

    public synchronized void initializationMethodCalledMoreThanOnce() {
        isInitializationCalledMoreThanOnce = true;
    }

    public synchronized void setSomeSdkWasNotInitialized() {
        isSomeSdkNotInitialized = true;
    }

    /**
     * A null message is still stored: source "Ads" with null gives "Ads: null".
     */
    public synchronized void addProblems(@NonNull String source, @Nullable String message) {
        problems.add(source + ": " + message);
    }

    public synchronized void userAuthorizationSuccessful() {
        isUserAuthorized = true;
    }

    /**
     * Sends the check; the result reaches the callback on the UI thread and the log once the
     * server answers.
     */
    public void checkIntegration(@NonNull MRGServiceParams params, @NonNull OnIntegrationInterceptor interceptor,
                                 @Nullable Consumer<MRGSIntegrationCheckResult> callback) {
        // The core's own diagnostic is always part of the report.
        getDiagnosticInfo(CoreDiagnostic.class);

        // Built outside the lock; only the shared fields are touched inside it.
        final CheckIntegrationRequest request = new CheckIntegrationRequest();
        synchronized (this) {
            this.params = params;
            this.interceptor = interceptor;
            // Null callbacks are queued too; finish skips them.
            pendingCallbacks.add(callback);
            request.addPostParam(KEY_BUNDLE_ID, applicationId);
        }
        request.addPostParam(KEY_PLATFORM, params.getPlatform().platformName);
        // Module fields are added before the request is built and queued.
        interceptor.onInterceptRequest(request);

        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate(CheckIntegrationRequest.ACTION, this);
        // The delegate is registered before the request is queued, so the answer for this action
        // finds this object.
        MRGSTransferManager.addToSendingBuffer(request.build());
    }

    @Override
    public void uploadFinished(String responseBody, MRGSMap request) {
        // A body that doesn't parse gives null data and is reported as an unexpected answer.
        final MRGSMap data = MRGSJson.mapWithString(responseBody);
        final Object errorText = data != null ? data.get("errorText") : null;
        final Object response = data != null ? data.get("response") : null;
        // For example, {"response":"ok"} has no errorText, but its response isn't a map, so the
        // check FAILS with the whole body in the message.
        if (errorText != null || !(response instanceof MRGSMap)) {
            finish(IntegrationCheckResult.newInstance(MRGSIntegrationCheckResult.Status.FAILED,
                    "Couldn't check integration: " + (errorText != null ? errorText : "unexpected answer " + responseBody)));
            return;
        }

        final CheckIntegrationResult result = CheckIntegrationResult.fromMap((MRGSMap) response);
        final OnIntegrationInterceptor interceptor;
        synchronized (this) {
            // Only the read is locked; the module callback below runs without holding this
            // object's monitor.
            interceptor = this.interceptor;
        }
        // Modules read their part of the answer before their diagnostics are asked for text.
        if (interceptor != null) {
            interceptor.onIntegrationResult(result);
        }
        finish(makeResult(result));
    }

    @Override
    public void uploadFailed(MRGSMap request, String error, MRGSMap result) {
        // A transport failure never reaches makeResult, so the report carries only this line.
        finish(IntegrationCheckResult.newInstance(MRGSIntegrationCheckResult.Status.FAILED, "Couldn't check integration: " + error));
    }

    /**
     * One answer serves every check sent before it: a second checkIntegration sent while the first
     * is pending gets the first answer, and the second answer then finds no callbacks but is still
     * logged.
     */
    private void finish(@NonNull MRGSIntegrationCheckResult result) {
        final List<Consumer<MRGSIntegrationCheckResult>> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(pendingCallbacks);
            // Cleared under the lock, so callbacks added after this point wait for the next
            // answer.
            pendingCallbacks.clear();
        }
        // FAILED reports are logged as warnings, SUCCESS as debug.
        if (result.getStatus() == MRGSIntegrationCheckResult.Status.FAILED) {
            MRGSLog.warning("MRGService#checkIntegration FAILED:\n" + result.getCheckResult());
        } else {
            MRGSLog.d("MRGService#checkIntegration " + result.getStatus() + ":\n" + result.getCheckResult());
        }
        MRGSThreadUtil.runOnUiThread(() -> {
            for (Consumer<MRGSIntegrationCheckResult> callback : callbacks) {
                if (callback != null) {
                    callback.accept(result);
                }
            }
        });
    }

    /**
     * FAILED when the answer or the collected state shows a problem; recommendations alone keep
     * SUCCESS.
     */
    @NonNull
    private synchronized MRGSIntegrationCheckResult makeResult(@NonNull CheckIntegrationResult answer) {
        final String platform = params != null ? params.getPlatform().platformName : "";
        // Copied so that the problems derived below don't pile up in the field across reports.
        final List<String> allProblems = new ArrayList<>(problems);
        if (isInitializationCalledMoreThanOnce) {
            allProblems.add(TAG + ": initialization method was called more than once");
        }
        if (isSomeSdkNotInitialized) {
            allProblems.add(TAG + ": some modules weren't initialised, see the log");
        }
        if (!isStartCalled) {
            allProblems.add(TAG + ": the application start wasn't seen; call MRGService.service from Application#onCreate or the first Activity#onCreate");
        }
        if (answer.isInvalidPlatform()) {
            allProblems.add(TAG + ": platform " + platform + " doesn't match the platform of the application on the server");
        }
        // Compared only when the server sends a non-empty id: local "com.a" against server "com.b"
        // adds a problem, while an empty server id skips the check.
        if (MRGSStringUtils.isNotEmpty(answer.getApplicationId()) && !answer.getApplicationId().equals(applicationId)) {
            allProblems.add(TAG + ": bundle id " + applicationId + " differs from the bundle id on the server " + answer.getApplicationId());
        }
        if (answer.isEmptyPaymentsSecret()) {
            allProblems.add(TAG + ": payments secret of the application is empty on the server");
        }
        if (MRGSStringUtils.isNotEmpty(answer.getInvalidPaymentsSettings())) {
            allProblems.add(TAG + ": invalid payments settings: " + answer.getInvalidPaymentsSettings());
        }

        final StringBuilder text = new StringBuilder();
        text.append(TAG).append("{\n\tapplicationId: ").append(applicationId)
                .append("\n\tplatform: ").append(platform)
                .append("\n\tisInitializationStarted: ").append(isInitializationStarted)
                .append("\n\tisInitialized: ").append(isInitialized)
                .append("\n\tisStartCalled: ").append(isStartCalled)
                .append("\n\tisStopCalled: ").append(isStopCalled)
                .append("\n\tisUserAuthorized: ").append(isUserAuthorized)
                .append("\n}\n");

        final StringBuilder settings = new StringBuilder();
        if (params != null) {
            settings.append(params).append('\n');
        }
        final StringBuilder recommendations = new StringBuilder();
        // A missing authorization is only a recommendation and leaves the status unchanged.
        if (!isUserAuthorized) {
            recommendations.append(TAG).append(": no user was authorised; call MRGSUsers#setUserId once the user is known.\n");
        }
        // LinkedHashMap iteration follows first use, which gives the report its order of
        // diagnostics.
        synchronized (diagnostics) {
            for (DiagnosticInfo info : diagnostics.values()) {
                final String result = info.getIntegrationResult();
                // Diagnostics with nothing to show add no empty line.
                if (!result.isEmpty()) {
                    text.append(result).append('\n');
                }
                if (info.hasSettings()) {
                    settings.append(info.getSettingsInfo()).append('\n');
                }
                recommendations.append(info.getRecommendations());
            }
        }
        // Sections always come in this order: Settings, Problems, then Recommendations.
        appendSection(text, "Settings", settings.toString());
        final StringBuilder problemLines = new StringBuilder();
        for (String problem : allProblems) {
            problemLines.append(problem).append('\n');
        }
        appendSection(text, "Problems", problemLines.toString());
        appendSection(text, "Recommendations", recommendations.toString());

        // Only problems decide the status; text in the other sections doesn't.
        return IntegrationCheckResult.newInstance(allProblems.isEmpty()
                ? MRGSIntegrationCheckResult.Status.SUCCESS : MRGSIntegrationCheckResult.Status.FAILED, text.toString());
    }

    /**
     * An empty section is left out along with its title; with no problems, the report has no
     * "Problems:" heading.
     */
    private static void appendSection(@NonNull StringBuilder text, @NonNull String title, @NonNull String section) {
        if (!section.isEmpty()) {
            text.append('\n').append(title).append(":\n").append(section);
        }
    }
}
