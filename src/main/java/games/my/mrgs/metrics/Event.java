/*
 * Abstract base that gathers event parameters into a map shared with subclasses. The overloads
 * accept strings, ints, floats or a whole map, and every one goes through a single put that skips
 * null keys and values.
 */
package games.my.mrgs.metrics;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

abstract class Event
{
    /**
     * Subclasses read this map directly; a key put twice keeps the latest value.
     */
    protected final Map<String, Object> params = new HashMap<>();

    private void putParamInternal(String key, Object value)
    {
        if(key != null && value != null)
        {
            params.put(key, value);
        }
    }

    protected void putParam(@NonNull String key, @NonNull String value)
    {
        putParamInternal(key, value);
    }

    protected void putParam(@NonNull String key, int value)
    {
        putParamInternal(key, value);
    }

    protected void putParam(@NonNull String key, float value)
    {
        putParamInternal(key, value);
    }

    protected void putParam(@NonNull Map<String, Object> params)
    {
        for(Map.Entry<String, Object> entry : params.entrySet())
        {
            String key = entry.getKey();
            Object value = entry.getValue();
            putParamInternal(key, value);
        }
    }
}
