// Stand-in for the AppsFlyer SDK: the values it was given, by name.
package com.appsflyer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppsFlyerProperties {
    public static final String APP_USER_ID = "AppUserId";

    private static final AppsFlyerProperties INSTANCE = new AppsFlyerProperties();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    private AppsFlyerProperties() {
    }

    public static AppsFlyerProperties getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        return values.get(key);
    }

    /**
     * Package-private here; the SDK's set methods are public.
     */
    void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
