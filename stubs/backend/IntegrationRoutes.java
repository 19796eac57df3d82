// Stand-in for the SDK's backend server: the answer to the integration check ("CheckIntegration").
package backend;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the server's record of each application (by the "appId" query field): its first check
 * registers the bundle id and platform it sends, later checks are compared with them. The app's
 * payments secret and push notification key are Backend.state's "paymentsSecret" and
 * "pushServerKey": an app that uses MRGS billing or notifications without them is told so.
 */
final class IntegrationRoutes {
    private IntegrationRoutes() {
    }

    static void install(Backend backend) {
        final Map<Object, String[]> registered = new HashMap<>();
        backend.route("CheckIntegration", request -> {
            final String bundleId = String.valueOf(request.field("bundle_id"));
            final String platform = String.valueOf(request.field("platform"));
            final boolean usesBank = "1".equals(String.valueOf(request.field("is_using_mrgs_bank")));
            final boolean usesNotifications = "1".equals(String.valueOf(request.field("is_using_mrgs_notifications")));
            final String[] app;
            synchronized (registered) {
                app = registered.computeIfAbsent(request.get.get("appId"), id -> new String[]{bundleId, platform});
            }
            final Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("bundle_id", app[0]);
            answer.put("ivalid_platform", app[1].equals(platform) ? 0 : 1);
            answer.put("empty_payments_secret", usesBank && !backend.state.containsKey("paymentsSecret") ? 1 : 0);
            answer.put("empty_notifications_certificate", usesNotifications && !backend.state.containsKey("pushServerKey") ? 1 : 0);
            return answer;
        });
    }
}
