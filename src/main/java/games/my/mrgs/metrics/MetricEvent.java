/*
 * Describes one metric event as a flat map of parameters that is built through Builder, serialized
 * with toJson and rebuilt with fromJson. Each public builder starts with value 1, level 0 and
 * objectId 0 plus either a metric code or a numeric metric ID, and build stamps eventTime with
 * MRGS.timeUnix. newBuilder copies an existing event's parameters so fields can be added and a
 * fresh event built while the original stays unchanged.
 */
package games.my.mrgs.metrics;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetricEvent
{
    private static final String KEY_EVENT_TIME = "eventTime";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_METRIC_CODE = "metricCode";
    private static final String KEY_METRIC_ID = "metricId";
    private static final String KEY_OBJECT_ID = "objectId";
    private static final String KEY_VALUE = "value";

    private static final int DEFAULT_LEVEL = 0;
    private static final int DEFAULT_VALUE = 1;
    private static final int DEFAULT_OBJECT_ID = 0;

    /**
     * Package-visible so that the copying Builder constructor can read it.
     */
    final Map<String, Object> params;

    @NonNull
    static MetricEvent fromJson(@NonNull JSONObject json) throws JSONException
    {
        return new MetricEvent(json);
    }

    @NonNull
    public static Builder newEvent(@NonNull String metricCode)
    {
        return new Builder(metricCode);
    }

    @NonNull
    public static Builder newEvent(int metricId)
    {
        return new Builder(metricId);
    }

    @NonNull
    Builder newBuilder()
    {
        return new Builder(this);
    }

    @NonNull
    public JSONObject toJson() throws JSONException
    {
        JSONObject body = new JSONObject();
        for(Map.Entry<String, Object> entry : params.entrySet())
        {
            // putOpt skips null values, and org.json rejects NaN or infinite numbers with a
            // JSONException that propagates to the caller.
            body.putOpt(entry.getKey(), entry.getValue());
        }

        return body;
    }

    private MetricEvent(@NonNull Builder builder)
    {
        // The event takes its own copy of the builder's map.
        this.params = new HashMap<>(builder.params);
    }

    private MetricEvent(@NonNull JSONObject json) throws JSONException
    {
        params = new HashMap<>();
        // Only top-level keys are copied; nested objects and arrays stay as org.json values.
        Iterator<String> it = json.keys();
        while(it.hasNext())
        {
            String key = it.next();
            Object value = json.opt(key);

            if(key != null && value != null)
            {
                params.put(key, value);
            }
        }
    }

    public static class Builder
    {
        private final Map<String, Object> params = new HashMap<>();

        /**
         * Defaults that both public builders start from; the setters replace them.
         */
        private Builder()
        {
            params.put(KEY_VALUE, DEFAULT_VALUE);
            params.put(KEY_LEVEL, DEFAULT_LEVEL);
            params.put(KEY_OBJECT_ID, DEFAULT_OBJECT_ID);
        }

        private Builder(@NonNull String metricCode)
        {
            this();
            params.put(KEY_METRIC_CODE, metricCode);
        }

        private Builder(int metricId)
        {
            this();
            params.put(KEY_METRIC_ID, metricId);
        }

        /**
         * Does not call the default constructor, so the copy keeps the event's own values,
         * including its eventTime until build stamps a new one.
         */
        private Builder(@NonNull MetricEvent event)
        {
            this.params.putAll(event.params);
        }

        @NonNull
        public MetricEvent build()
        {
            // eventTime is set when build runs, not when the builder was made, so a rebuilt copy
            // receives a new time.
            params.put(KEY_EVENT_TIME, MRGS.timeUnix());
            return new MetricEvent(this);
        }

        @NonNull
        public Builder setValue(int value)
        {
            params.put(KEY_VALUE, value);
            return this;
        }

        @NonNull
        public Builder setLevel(int level)
        {
            params.put(KEY_LEVEL, level);
            return this;
        }

        @NonNull
        public Builder setObjectId(int objectId)
        {
            params.put(KEY_OBJECT_ID, objectId);
            return this;
        }

        @NonNull
        Builder putOpt(String key, Object value)
        {
            // Null keys or values are ignored, so unknown optional fields are simply absent from
            // the event.
            if(key != null && value != null)
            {
                params.put(key, value);
            }
            return this;
        }
    }
}
