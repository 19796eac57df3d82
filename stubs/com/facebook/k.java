// Stand-in for the Facebook SDK's Graph API response, under the shrunk name that billing calls.
package com.facebook;

import org.json.JSONObject;

/**
 * b() is the error a request failed with (null when it succeeded), c() the object it answered.
 */
public abstract class k {
    public abstract FacebookRequestError b();

    public abstract JSONObject c();
}
