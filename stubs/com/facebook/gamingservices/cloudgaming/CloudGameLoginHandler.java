// Stand-in for Facebook cloud gaming's login to the cloud game host.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookException;

/**
 * The game runs in the cloud only when the caller (a test, the launcher) has said that the host is
 * a cloud game host; init then logs in at once. Elsewhere init fails, as it does when no cloud
 * host answers within the timeout.
 */
public final class CloudGameLoginHandler {
    private static boolean cloudHost;
    private static boolean runningInCloud;

    private CloudGameLoginHandler() {
    }

    public static synchronized void setCloudHost(boolean isCloudHost) {
        cloudHost = isCloudHost;
    }

    public static synchronized boolean isRunningInCloud() {
        return runningInCloud;
    }

    public static synchronized AccessToken init(Context context, int timeoutSec) throws FacebookException {
        if (!cloudHost) {
            throw new FacebookException("No cloud game host answered within " + timeoutSec + " s");
        }
        runningInCloud = true;
        return AccessToken.getCurrentAccessToken();
    }
}
