// Stand-in for the SDK's backend server: the core's answers (config, geo, oauth, server data).
package backend;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's remote config comes from Backend.state ("gdprVersion", "bundleId"), the geo answer
 * from "country", "region" and "city". OAuth hands out a bearer token to any client with an id
 * and a secret; {@link #isAuthorized} checks it for the endpoints that need one.
 */
final class CoreRoutes {
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private CoreRoutes() {
    }

    static void install(Backend backend) {
        backend.state.put("gdprVersion", 1);
        backend.state.put("country", "GB");
        backend.state.put("region", "England");
        backend.state.put("city", "London");

        backend.route("config", request -> {
            final Map<String, Object> config = new LinkedHashMap<>();
            config.put("externId", request.path.split("/")[2]);
            config.put("bundleId", backend.state.getOrDefault("bundleId", ""));
            config.put("gdprVersion", backend.state.get("gdprVersion"));
            config.put("platformTitle", "Android");
            config.put("testProject", false);
            return config;
        });
        backend.route("applicationRun", request -> {
            final Object bundleId = request.field("application", "applicationBundleIdentifier");
            if (bundleId != null) {
                backend.state.put("bundleId", bundleId);
            }
            return "OK";
        });
        backend.route("userLogin", request -> {
            backend.state.put("userId", String.valueOf(request.field("user", "userId")));
            return "OK";
        });
        backend.route("ServerData", request -> {
            final Map<String, Object> client = new LinkedHashMap<>();
            client.put("userId", backend.state.getOrDefault("userId", ""));
            client.put("appId", request.get.get("appId"));
            return Map.of("response", Map.of("client", client));
        });
        backend.route("geo", request -> {
            final Map<String, Object> geo = new LinkedHashMap<>();
            for (String key : new String[]{"country", "region", "city"}) {
                geo.put(key, backend.state.get(key));
            }
            return Backend.Reply.json(200, geo);
        });
        backend.route("oauth", request -> {
            final Map<String, Object> form = request.postMap();
            if (!"client_credentials".equals(form.get("grant_type")) || isEmpty(form.get("client_id")) || isEmpty(form.get("client_secret"))) {
                return Backend.Reply.json(401, Map.of("error", "invalid_client"));
            }
            final String token = UUID.randomUUID().toString();
            tokens.add(token);
            return Backend.Reply.json(200, Map.of("access_token", token, "token_type", "bearer", "expires_in", 3600));
        });
    }

    /** True if the request carries a bearer token that oauth handed out. */
    static boolean isAuthorized(Backend.Request request) {
        final String header = request.headers.getOrDefault("authorization", "");
        return header.startsWith("Bearer ") && tokens.contains(header.substring("Bearer ".length()));
    }

    private static boolean isEmpty(Object value) {
        return value == null || String.valueOf(value).isEmpty();
    }
}
