// Stand-in for Facebook cloud gaming's app-to-user notifications.
package com.facebook.gamingservices.cloudgaming;

import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each notification scheduled for the player (the cloud host would send it after the
 * interval) so that a run can show it, and answers the callback at once: an error when the game
 * does not run in the cloud or no player is logged in.
 */
public final class AppToUserNotificationSender {

    /**
     * One scheduled notification, as it was given.
     */
    public static final class Scheduled {
        public final String title;
        public final String body;
        public final Bitmap media;
        public final int timeInterval;
        public final String payload;

        Scheduled(String title, String body, Bitmap media, int timeInterval, String payload) {
            this.title = title;
            this.body = body;
            this.media = media;
            this.timeInterval = timeInterval;
            this.payload = payload;
        }
    }

    private static final List<Scheduled> scheduled = new ArrayList<>();

    private AppToUserNotificationSender() {
    }

    public static void scheduleAppToUserNotification(String title, String body, Bitmap media, int timeInterval,
                                                     String payload, GraphRequest.Callback callback) {
        FacebookRequestError error = null;
        if (!CloudGameLoginHandler.isRunningInCloud()) {
            error = new FacebookRequestError("The game does not run in the cloud");
        } else if (AccessToken.getCurrentAccessToken() == null) {
            error = new FacebookRequestError("No player is logged in");
        } else {
            synchronized (scheduled) {
                scheduled.add(new Scheduled(title, body, media, timeInterval, payload));
            }
        }
        callback.onCompleted(new GraphResponse(error));
    }

    public static List<Scheduled> getScheduled() {
        synchronized (scheduled) {
            return new ArrayList<>(scheduled);
        }
    }
}
