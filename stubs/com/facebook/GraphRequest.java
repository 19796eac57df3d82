// Stand-in for the Facebook SDK's Graph API request.
package com.facebook;

public class GraphRequest {

    /**
     * Gets the answer to a request.
     */
    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
