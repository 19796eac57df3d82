// Stand-in for Facebook cloud gaming's requests to the cloud host's daemon.
package com.facebook.gamingservices.cloudgaming;

import com.facebook.GraphResponse;

public final class DaemonRequest {

    private DaemonRequest() {
    }

    /**
     * Gets the daemon's answer.
     */
    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
