package games.my.mrgs.tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The former profile of MRGSTracker#trackUserProfile, sent like MRGSTrackerProfile.
 */
@Deprecated
public class MRGSTrackerUserProfile {

    Map<String, Object> getProfileParams() {
        return new HashMap<>();
    }
}
