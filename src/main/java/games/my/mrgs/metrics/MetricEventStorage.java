/*
 * Persists pending metric events in a private SharedPreferences file as a single JSON array
 * string, with a count stored beside it. Each add reads the whole array, appends the event and
 * writes both values back, and readAndClear parses every entry and empties the store. All three
 * public methods lock on the instance, so their read-modify-write steps do not interleave through
 * the same object.
 */
package games.my.mrgs.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MetricEventStorage
{
    private static final String PREFS_NAME = "mrgs_metric_event_storage";
    private static final String KEY_EVENTS = "events";
    private static final String KEY_COUNT = "count";

    private final Context context;

    MetricEventStorage(@NonNull Context context)
    {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPrefs()
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    private JSONArray readEvents()
    {
        // A missing key and unparsable text both give an empty array, so a corrupted store is
        // replaced by the next event written.
        String json = getPrefs().getString(KEY_EVENTS, "[]");
        try
        {
            return new JSONArray(json);
        }
        catch(JSONException exception)
        {
            return new JSONArray();
        }
    }

    public void addEvent(@NonNull MetricEvent event)
    {
        synchronized(this)
        {
            JSONArray array = readEvents();
            try
            {
                array.put(event.toJson());
                // apply writes to disk asynchronously, but SharedPreferences updates its in-memory
                // values at once, so the next readEvents already sees this event; the count is
                // kept equal to the array length.
                getPrefs()
                    .edit()
                    .putString(KEY_EVENTS, array.toString())
                    .putInt(KEY_COUNT, array.length())
                    .apply();
            }
            catch(JSONException exception)
            {
                MRGSLog.vp("MRGSMetrics addEvent failed, cause: " + exception);
            }
        }
    }

    public int getCount()
    {
        synchronized(this)
        {
            // Reads the stored count instead of parsing the array.
            return getPrefs().getInt(KEY_COUNT, 0);
        }
    }

    @NonNull
    public List<MetricEvent> readAndClear()
    {
        synchronized(this)
        {
            List<MetricEvent> events = new ArrayList<>();
            JSONArray array = readEvents();
            // An entry that is not a JSON object is logged and skipped, and the remaining entries
            // are still returned.
            for(int i = 0; i < array.length(); i++)
            {
                try
                {
                    JSONObject json = array.getJSONObject(i);
                    events.add(MetricEvent.fromJson(json));
                }
                catch(JSONException exception)
                {
                    MRGSLog.vp("MRGSMetrics readAndClear failed, cause: " + exception);
                }
            }

            // The store is cleared even if some entries failed to parse, so those entries are
            // discarded; putString with null removes the key, and readEvents then falls back to an
            // empty array.
            getPrefs()
                .edit()
                .putString(KEY_EVENTS, null)
                .putInt(KEY_COUNT, 0)
                .apply();

            return events;
        }
    }
}
