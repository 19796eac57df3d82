/*
 * Registers the notifications feature with the service lifecycle and its integration check. `init`
 * reads the tray-clearing setting and starts the notification center, except on the RSTORE
 * platform, where it returns false and leaves the center uninitialized. Later callbacks act on
 * whether that start succeeded. On app start, permissions are requested and the tray may be
 * cleared. During an integration check, the request is tagged with the module's active state, and
 * the server response is forwarded to the notification diagnostic object.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import java.util.Map;

import org.json.JSONObject;

final class MRGSNotificationsModule extends MRGSLifecycleModule implements OnIntegrationInterceptor {

    private static final String KEY_USING_NOTIFICATIONS = "is_using_mrgs_notifications";

    /**
     * Defaults to enabled, but `init` overwrites it from the service params.
     */
    private boolean isClearNotificationTrayEnabled = true;

    @Override
    public String getVersion() {
        return "6.8.1";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11381);
    }

    @Override
    public String getName() {
        return MRGSModules.NOTIFICATIONS.moduleName;
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.8.1:11381".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(@NonNull final MRGService service, @NonNull final MRGServiceParams params,
                        @NonNull final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull final Map<String, JSONObject> jsonParams) {
        MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnostic.class);
        final Context applicationContext = MRGService.getAppContext();
        // Read before the platform check, so the flag is set even when RSTORE returns early;
        // `onAppStart` still ignores it there because the center is not initialized.
        isClearNotificationTrayEnabled = params.isClearNotificationTrayEnabled();
        // Returning false here skips `NotificationCenterImpl.initialize`, so `onAppStart` does
        // nothing and `onInterceptRequest` reports 0.
        if (params.getPlatform() == MRGSPlatform.RSTORE) return false;
        return NotificationCenterImpl.initialize(applicationContext, params, NotificationDiagnostic.class, null);
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        // Guards every start action, so a failed or skipped `init` leaves start-up untouched.
        if (NotificationCenterImpl.isInitialized()) {
            NotificationCenterImpl.requestNotificationPermissionsIfNeed();
            if (isClearNotificationTrayEnabled) {
                // Runs on every app start while clearing is enabled, not only the first.
                MRGSPushNotificationGrouping.instance(activity.getApplicationContext()).clearAll(activity);
            }
        }
    }

    @Override
    public void onIntegrationResult(@NonNull CheckIntegrationResult result) {
        MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnostic.class)
                .onIntegrationResult(result.getOriginalResponse());
    }

    @Override
    public void onInterceptRequest(@NonNull CheckIntegrationRequest request) {
        // Sends 1 when the notification center started and 0 otherwise, for example 0 on RSTORE.
        request.addPostParam(KEY_USING_NOTIFICATIONS, NotificationCenterImpl.isInitialized() ? 1 : 0);
    }
}
