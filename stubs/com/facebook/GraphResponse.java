// Stand-in for the Facebook SDK's Graph API response.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer to a Graph request: the error it failed with (also under the shrunk name b()), or
 * the object or array it answered (the object also under c()).
 */
public class GraphResponse extends k {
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

    @Override
    public FacebookRequestError b() {
        return error;
    }

    @Override
    public JSONObject c() {
        return jsonObject;
    }
}
