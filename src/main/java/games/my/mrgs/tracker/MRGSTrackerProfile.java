package games.my.mrgs.tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * A profile sent with MRGSTracker#trackProfile. It holds no fields of its own: the sent profile is
 * the device, session, user and app fields that every tracked item is enriched with.
 */
public class MRGSTrackerProfile {

    Map<String, Object> getProfileParams() {
        return new HashMap<>();
    }
}
