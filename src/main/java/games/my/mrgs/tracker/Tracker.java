package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.MRGServiceApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the JSON of tracked events, ad revenue and profiles, enriches it (EventEnrichment) and
 * sends it to the events API, one request per endpoint. An enriched event goes out at once when
 * the service is initialised; events tracked before that are kept and go out with the next event
 * or flush().
 */
@SuppressWarnings("deprecation")
final class Tracker {

    private static final String EVENT_ENDPOINT = "/event/custom/add/";
    private static final String AD_REVENUE_ENDPOINT = "/event/adRevenue/add/";
    private static final String PROFILE_ENDPOINT = "/event/profile/add/";

    private static final String KEY_EVENT_NAME = "eventName";
    private static final String KEY_AD_PLATFORM = "adPlatform";
    private static final String KEY_AD_SOURCE = "adSource";
    private static final String KEY_CURRENCY = "currency";
    private static final String KEY_REVENUE = "revenue";
    private static final String KEY_CUSTOM_PARAMS = "customParams";

    private static volatile Tracker instance;

    /**
     * Enriched events not sent yet, by endpoint. Guarded by itself.
     */
    private final Map<String, List<JSONObject>> pendingEvents = new LinkedHashMap<>();
    private volatile Map<String, Object> defaultEventParams = Collections.emptyMap();

    private Tracker() {
    }

    @NonNull
    static Tracker getInstance() {
        Tracker localInstance = instance;
        if (localInstance == null) {
            synchronized (Tracker.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Tracker();
                }
            }
        }
        return localInstance;
    }

    /**
     * Sends every kept event. Before the service is initialised the events stay kept.
     */
    void flush() {
        final MRGServiceApi api = TransferManager.serviceApi();
        final Map<String, List<JSONObject>> events;
        synchronized (pendingEvents) {
            if (pendingEvents.isEmpty()) {
                return;
            }
            if (api == null) {
                MRGSLog.error("MRGSTracker#flush: MRGService wasn't initialized, events are kept until the next flush");
                return;
            }
            events = new LinkedHashMap<>(pendingEvents);
            pendingEvents.clear();
        }
        for (Map.Entry<String, List<JSONObject>> entry : events.entrySet()) {
            api.events(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Default parameters are added to every event tracked later; an event's own parameters win
     * over them.
     */
    void setDefaultEventParameters(@NonNull Map<String, Object> params) {
        defaultEventParams = new HashMap<>(params);
    }

    void trackAdRevenue(@NonNull String adPlatform, @NonNull String adSource, @NonNull String currency,
                        double revenue, @Nullable Map<String, String> customParams) {
        final Map<String, Object> params = new HashMap<>();
        params.put(KEY_AD_PLATFORM, adPlatform);
        params.put(KEY_AD_SOURCE, adSource);
        params.put(KEY_CURRENCY, currency);
        params.put(KEY_REVENUE, revenue);
        TrackerUtils.optParam(params, KEY_CUSTOM_PARAMS, customParams);
        track(AD_REVENUE_ENDPOINT, params);
    }

    void trackEvent(@NonNull MRGSTrackerEvent event) {
        final Map<String, Object> params = new HashMap<>(defaultEventParams);
        params.putAll(event.getEventParams());
        track(event.getEndpoint(), params);
    }

    void trackEvent(@NonNull String eventName, @Nullable Map<String, Object> eventParams) {
        final Map<String, Object> params = new HashMap<>(defaultEventParams);
        if (eventParams != null) {
            params.putAll(eventParams);
        }
        params.put(KEY_EVENT_NAME, eventName);
        track(EVENT_ENDPOINT, params);
    }

    void trackProfile(@NonNull MRGSTrackerProfile profile) {
        track(PROFILE_ENDPOINT, profile.getProfileParams());
    }

    void trackUserProfile(@NonNull MRGSTrackerUserProfile profile) {
        track(PROFILE_ENDPOINT, profile.getProfileParams());
    }

    private void track(@NonNull String endpoint, @NonNull Map<String, Object> params) {
        // Nested maps and lists become JSON objects and arrays.
        EventEnrichment.enrich(new JSONObject(params), event -> {
            synchronized (pendingEvents) {
                List<JSONObject> events = pendingEvents.get(endpoint);
                if (events == null) {
                    events = new ArrayList<>();
                    pendingEvents.put(endpoint, events);
                }
                events.add(event);
            }
            flush();
        });
    }
}
