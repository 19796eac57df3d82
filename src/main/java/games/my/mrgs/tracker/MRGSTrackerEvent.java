package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the events sent with MRGSTracker#trackEvent(MRGSTrackerEvent). Each kind of event is
 * sent to its own endpoint.
 */
@Deprecated
public abstract class MRGSTrackerEvent {

    @NonNull
    private final String endpoint;

    protected MRGSTrackerEvent(@NonNull String endpoint) {
        this.endpoint = endpoint;
    }

    @NonNull
    String getEndpoint() {
        return endpoint;
    }

    /**
     * Returns a new mutable map on every call, so subclasses can add their fields to it.
     */
    Map<String, Object> getEventParams() {
        return new HashMap<>();
    }
}
