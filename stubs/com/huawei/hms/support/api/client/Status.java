// Stand-in for the Huawei HMS status of a call.
package com.huawei.hms.support.api.client;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * A status code and message, with the intent of the screen that resolves it (the store's cashier,
 * for a purchase) or null.
 */
public final class Status {
    private final int statusCode;
    private final String statusMessage;
    private final Intent resolutionIntent;

    public Status(int statusCode, String statusMessage, Intent resolutionIntent) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolutionIntent = resolutionIntent;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Intent getResolutionIntent() {
        return resolutionIntent;
    }

    /** The stand-in resolves through an intent only. */
    public PendingIntent getResolution() {
        return null;
    }
}
