// Stand-in for the SDK's backend server: push notification answers (device token, delivery and click reports).
package backend;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the push server's records: the device token each application (by the "appId" query field)
 * registered last, under Backend.state "deviceTokens", and how often each push (by its
 * "pushArtikulId") was delivered and opened, under "pushReports". Each answer tells what was
 * recorded.
 */
final class NotificationRoutes {
    private NotificationRoutes() {
    }

    static void install(Backend backend) {
        final Map<Object, Object> tokens = new ConcurrentHashMap<>();
        final Map<Object, Map<String, Integer>> reports = new ConcurrentHashMap<>();
        backend.state.put("deviceTokens", tokens);
        backend.state.put("pushReports", reports);

        backend.route("deviceToken", request -> {
            final Object token = request.field("deviceToken");
            if (token == null || String.valueOf(token).isEmpty()) {
                return Map.of("errorText", "deviceToken is missing");
            }
            tokens.put(String.valueOf(request.get.get("appId")), token);
            final Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("deviceToken", token);
            answer.put("language", request.field("language"));
            answer.put("timeZone", request.field("timeZone"));
            return answer;
        });
        backend.route("PushNotificationDidDelivered", request -> report(reports, request, "delivered"));
        backend.route("clickPushNotification", request -> report(reports, request, "clicked"));
    }

    private static Object report(Map<Object, Map<String, Integer>> reports, Backend.Request request, String event) {
        final Object pushId = request.field("pushArtikulId");
        if (pushId == null) {
            return Map.of("errorText", "pushArtikulId is missing");
        }
        final Map<String, Integer> counts = reports.computeIfAbsent(String.valueOf(pushId), id -> new ConcurrentHashMap<>());
        counts.merge(event, 1, Integer::sum);
        final Map<String, Object> answer = new LinkedHashMap<>(counts);
        answer.put("pushArtikulId", pushId);
        return answer;
    }
}
