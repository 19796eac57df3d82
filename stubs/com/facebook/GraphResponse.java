// Stand-in for the Facebook SDK's Graph API response.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer to a Graph request: the error it failed with, or the object or array it answered.
 */
public class GraphResponse {
    private final FacebookRequestError error;
    private final JSONObject jsonObject;
    private final JSONArray jsonArray;

    public GraphResponse(FacebookRequestError error) {
        this(error, null, null);
    }

    public GraphResponse(FacebookRequestError error, JSONObject jsonObject, JSONArray jsonArray) {
        this.error = error;
        this.jsonObject = jsonObject;
        this.jsonArray = jsonArray;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONArray getJSONArray() {
        return jsonArray;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
