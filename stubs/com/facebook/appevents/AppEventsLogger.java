// Stand-in for the Facebook SDK's app events logger.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every event logged in the process, its name with a copy of its parameters, so that a run
 * can show it.
 */
public final class AppEventsLogger {
    public static final List<Map.Entry<String, Bundle>> events = new CopyOnWriteArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        events.add(new AbstractMap.SimpleImmutableEntry<>(eventName, parameters != null ? new Bundle(parameters) : new Bundle()));
    }
}
