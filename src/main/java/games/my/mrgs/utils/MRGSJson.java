package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts JSON text to MRGSMap and MRGSList and back. Parsed values keep org.json's types:
 * Integer (Long when it does not fit), Double, Boolean and String; objects become MRGSMap, arrays
 * MRGSList and JSON null becomes null.
 */
public final class MRGSJson {
    private MRGSJson() {}

    /**
     * @return the parsed object, or null when the text is null or not a JSON object
     */
    @Nullable
    public static MRGSMap mapWithString(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson cannot parse object: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return the parsed array, or null when the text is null or not a JSON array
     */
    @Nullable
    public static MRGSList listWithString(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            return toList(new JSONArray(json));
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson cannot parse array: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the map as a JSON object. Nested maps and collections become objects and arrays,
     * keys are written with String.valueOf, null values as JSON null.
     *
     * @return the JSON text, or null when a value cannot be written (such as NaN)
     */
    @Nullable
    public static String stringWithMap(@NonNull Map<?, ?> map) {
        try {
            return toJsonObject(map).toString();
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson cannot write map: " + e.getMessage());
            return null;
        }
    }

    /**
     * Like JSONObject.optString, but a missing key or a JSON null gives "".
     */
    @NonNull
    public static String optString(@NonNull JSONObject object, @NonNull String key) {
        return object.isNull(key) ? "" : object.optString(key, "");
    }

    @NonNull
    private static MRGSMap toMap(@NonNull JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    @NonNull
    private static MRGSList toList(@NonNull JSONArray array) throws JSONException {
        MRGSList list = new MRGSList(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    @Nullable
    private static Object fromJson(@Nullable Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    @NonNull
    private static JSONObject toJsonObject(@NonNull Map<?, ?> map) throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
        }
        return object;
    }

    @NonNull
    private static Object toJson(@Nullable Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return value;
    }
}
