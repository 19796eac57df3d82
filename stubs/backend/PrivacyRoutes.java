// Stand-in for the SDK's backend server: the privacy answers (GDPR statistics, COPPA parental emails).
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GDPR events are taken when they name their action, app, agreement version and user hash. A
 * parent's email gets a token when it is sent a letter (createEmail); checkEmail tells of each
 * token whether it is known and whether its parent has agreed, which {@link #confirm} plays (the
 * parent's click in the letter). Both COPPA calls need an OAuth token.
 */
public final class PrivacyRoutes {
    private static final Map<String, String> letters = new ConcurrentHashMap<>();
    private static final Set<String> confirmed = ConcurrentHashMap.newKeySet();

    private PrivacyRoutes() {
    }

    static void install(Backend backend) {
        backend.route("gdpr", request -> {
            for (String field : new String[]{"action", "appId", "agreementVersion", "hash"}) {
                if (isEmpty(request.get.get(field))) {
                    return Backend.Reply.json(400, Map.of("error", "no " + field));
                }
            }
            return Backend.Reply.json(200, Map.of("action", request.get.get("action")));
        });
        backend.route("coppa_email_create", request -> {
            final Object email = request.postMap().get("email");
            if (!CoreRoutes.isAuthorized(request)) {
                return Backend.Reply.json(401, Map.of("error", "unauthorized"));
            }
            if (isEmpty(email)) {
                return Backend.Reply.json(400, Map.of("error", "no email"));
            }
            final String token = UUID.randomUUID().toString();
            letters.put(token, String.valueOf(email));
            return Map.of("response", Map.of("email", email, "token", token));
        });
        backend.route("coppa_email_check", request -> {
            final Object tokens = request.field("token");
            if (!CoreRoutes.isAuthorized(request)) {
                return Backend.Reply.json(401, Map.of("error", "unauthorized"));
            }
            if (!(tokens instanceof List)) {
                return Backend.Reply.json(400, Map.of("error", "no token list"));
            }
            final List<Object> statuses = new ArrayList<>();
            for (Object token : (List<?>) tokens) {
                final String email = letters.get(String.valueOf(token));
                final Map<String, Object> status = new LinkedHashMap<>();
                status.put("token", token);
                status.put("isValid", email != null ? 1 : 0);
                status.put("proceeded", email != null && confirmed.contains(email) ? 1 : 0);
                statuses.add(status);
            }
            return Map.of("response", statuses);
        });
    }

    /** The parent of this email agrees, as by the link in the letter. */
    public static void confirm(String email) {
        confirmed.add(email);
    }

    private static boolean isEmpty(Object value) {
        return value == null || String.valueOf(value).isEmpty();
    }
}
