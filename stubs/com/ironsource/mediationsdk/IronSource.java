// Stand-in for the IronSource mediation SDK.
package com.ironsource.mediationsdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the meta data it was given, by key, so that a run can show it.
 */
public final class IronSource {
    public static final Map<String, String> metaData = new ConcurrentHashMap<>();

    private IronSource() {
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }
}
