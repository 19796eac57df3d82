// Stand-in for Samsung IAP: the store's JSON of an item, read by its keys ("mItemId"...).
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseVo {
    final JSONObject json;

    BaseVo(String jsonString) {
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getItemId() {
        return json.optString("mItemId");
    }

    public String getJsonString() {
        return json.toString();
    }
}
