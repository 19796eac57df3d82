/*
 * Parses a JSON object into a segments-enabled flag and a list of revenue segments, each with a
 * name and a minimum and maximum revenue. Instances are built only through from. Entries that fail
 * to become a Segment are logged and skipped, so the list holds only the entries that parsed.
 */
package games.my.mrgs.internal.config;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IronSourceConfig {
    private final boolean isSegmentEnabled;
    private final List<Segment> segments = new ArrayList<>();

    private static final String J_SEGMENTS_ENABLED = "segmentsEnabled";

    private static final String J_SEGMENTS = "segments";

    private IronSourceConfig(@NonNull JSONObject jsonObject) {
        // Only the integer 1 enables segments; a missing key reads as 0 and gives false.
        isSegmentEnabled = jsonObject.optInt(J_SEGMENTS_ENABLED) == 1;

        JSONArray array = jsonObject.optJSONArray(J_SEGMENTS);
        if(array!= null){
            for(int i=0; i< array.length(); i++){
                try {
                    // A non-object entry makes optJSONObject return null, the Segment constructor
                    // then throws, and the catch logs it and moves on to the next index.
                    segments.add(new Segment(array.optJSONObject(i)));
                }catch (Exception e){
                    Log.d("MRGService","Couldn't parse segment, cause: " + e);
                }
            }
        }
    }

    @NonNull
    public static IronSourceConfig from(@NonNull JSONObject object) {
        return new IronSourceConfig(object);
    }

    @NonNull
    public List<Segment> getSegments() {
        // Returns the internal list itself, so a caller's changes alter this config.
        return segments;
    }

    public boolean isSegmentEnabled() {
        return isSegmentEnabled;
    }

    @NonNull
    @Override
    public String toString() {
        return "IronSourceConfig{" +
                "isSegmentEnabled=" + isSegmentEnabled +
                ", segments=" + segments +
                '}';
    }

    static public class Segment{
        private static final String J_NAME = "name";
        private static final String J_MIN_REVENUE = "minRevenue";
        private static final String J_MAX_REVENUE = "maxRevenue";

        public final String name;

        public final double minRevenue;

        public final double maxRevenue;

        Segment(@NonNull JSONObject jsonObject) {
            this.name = jsonObject.optString(J_NAME);
            // A missing minRevenue becomes NaN, the optDouble default.
            this.minRevenue = jsonObject.optDouble(J_MIN_REVENUE);
            // A missing maxRevenue becomes Double.MAX_VALUE, which leaves the segment with no
            // practical upper bound.
            this.maxRevenue = jsonObject.optDouble(J_MAX_REVENUE, Double.MAX_VALUE);
        }

        @NonNull
        @Override
        public String toString() {
            return "Segment{" +
                    "name='" + name + '\'' +
                    ", minRevenue=" + minRevenue +
                    ", maxRevenue=" + maxRevenue +
                    '}';
        }
    }
}
