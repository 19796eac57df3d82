// Stand-in for the Facebook SDK's Graph API response.
package com.facebook;

/**
 * The answer to a Graph request; b() is the error it failed with, under the shrunk name the SDK
 * calls, or null when it succeeded.
 */
public class GraphResponse {
    private final FacebookRequestError error;

    public GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError b() {
        return error;
    }
}
