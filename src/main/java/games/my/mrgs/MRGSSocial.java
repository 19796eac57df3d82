package games.my.mrgs;

import android.os.Bundle;

import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.DeviceUtils;

/**
 * Social information such as invites, posts, logins and friends.
 *
 */
public class MRGSSocial {
    /**
     * Names callers pass as socialName. Any other string is forwarded unchanged.
     */
    public static final String FACEBOOK = "facebook";
    public static final String TWITTER = "twitter";
    public static final String GOOGLE_PLUS = "google_plus";
    public static final String GOOGLE_GAMES = "google_games";
    public static final String AMAZON = "amazon";
    public static final String MY_GAMES = "mygames";

    /**
     * Sends information about social invitations of the user
     * @param socialName String identifier of the social on which the invite occurred
     * @param count int Number of people invited.
     */
    public static void onInvite(String socialName, int count) {
        MRGSLog.function(true);

        // Each event is a map with the action under GET and the payload under POST, queued through
        // addToSendingBuffer.
        final MRGSMap request = new MRGSMap();
        request.put("social", socialName);
        request.put("invitedCount", count);

        final MRGSMap full = new MRGSMap();
        full.put("GET", new MRGSMap("action", "socialInvite"));
        full.put("POST", request);

        MRGSTransferManager.addToSendingBuffer(full);
        MRGSLog.v("Social invite event has successfully sent");
    }

    /**
     * Update information about social network user login
     * @param socialName String identifier of the social on which the user login
     */
    public static void onLogin(String socialName) {
        MRGSLog.function(true);

        final MRGSMap request = new MRGSMap();
        request.put("social", socialName);

        final MRGSMap full = new MRGSMap();
        full.put("GET", new MRGSMap("action", "socialLogin"));
        full.put("POST", request);

        MRGSTransferManager.addToSendingBuffer(full);
        MRGSLog.v("Social login_fragment event has successfully sent");
    }

    /**
     * Sending information about the user's post in their social network.
     * @param socialName String identifier of the social
     * @param postId String post identifier for social network
     */
    public static void onPost(String socialName, String postId) {
        MRGSLog.function(true);

        final MRGSMap request = new MRGSMap();
        request.put("social", socialName);
        request.put("postId", postId);

        final MRGSMap full = new MRGSMap();
        full.put("GET", new MRGSMap("action", "socialPost"));
        full.put("POST", request);

        MRGSTransferManager.addToSendingBuffer(full);
        MRGSLog.v("Social post event has successfully sent");
    }

    /**
     * Sets social network name and a number of friends on it, with optional detailed friend's info.
     * Each key-value pair in the bundle is sent along with the friends count.
     *
     * @param socialName social network identifier, example MRGSSocial.FACEBOOK.
     * @param count number of friends on the social network.
     * @param friendsInfo optional detailed information about user's friends on the current network.
     *               Pass null if not necessary.
     */
    public static void setFriends(String socialName, int count, Bundle friendsInfo) {
        MRGSLog.function(true);

        final MRGSMap request = new MRGSMap();
        request.put("social", socialName);
        request.put("count", count);

        // Copying social friends data
        if (friendsInfo != null) {
            // Each bundle entry is added to the payload under its own key, next to social and
            // count.
            for (String key : friendsInfo.keySet()) {
                request.put(key, friendsInfo.get(key));
            }
        }

        final MRGSMap full = new MRGSMap();
        full.put("GET", new MRGSMap("action", "socialFriends"));
        full.put("POST", request);

        MRGSTransferManager.addToSendingBuffer(full);
        MRGSLog.v("Social friends has successfully sent");
    }

    /**
     * Sends the user's social account information.
     *
     * @param userInfo contains social user info (id, token, etc.).
     */
    public static void setUserInfo(MRGSSocialUserInfo userInfo) {
        // A null bundle from toBundle means nothing is sent.
        Bundle bundle = userInfo.toBundle();

        if (bundle != null) {
            setUserInfo(bundle);
        }
    }

    public static void setUserInfo(Bundle userInfo) {
        MRGSLog.function(true);

        final MRGSMap request = new MRGSMap();

        // With anonymization on, name, nick, gender, birth date and avatar are left out. IDs and
        // tokens are still sent.
        if (!DeviceUtils.isAnonymizationEnabled) {
            if (userInfo.containsKey("name")) {
                request.put("socialName", userInfo.getString("name"));
            }
            if (userInfo.containsKey("nick")) {
                request.put("socialNick", userInfo.getString("nick"));
            }
            if (userInfo.containsKey("gender")) {
                request.put("socialGender", userInfo.getString("gender"));
            }
            if (userInfo.containsKey("birthDate")) {
                request.put("socialBirthDate", userInfo.getString("birthDate"));
            }
            if (userInfo.containsKey("avatarUrl")) {
                request.put("socialAvatarUrl", userInfo.getString("avatarUrl"));
            }
        }

        // Only keys present in the bundle are sent, renamed with a social prefix.
        if (userInfo.containsKey("social")) {
            request.put("social", userInfo.getString("social"));
        }
        if (userInfo.containsKey("userId")) {
            request.put("socialUserId", userInfo.getString("userId"));
        }
        if (userInfo.containsKey("accessToken")) {
            request.put("socialAccessToken", userInfo.getString("accessToken"));
        }
        if (userInfo.containsKey("tokenSecret")) {
            request.put("socialTokenSecret", userInfo.getString("tokenSecret"));
        }
        if (userInfo.containsKey("expirationDate")) {
            // Read as a long; Bundle.getLong yields 0 when the stored value is not a long.
            request.put("socialExpirationDate", userInfo.getLong("expirationDate"));
        }

        final MRGSMap full = new MRGSMap();
        full.put("GET", new MRGSMap("action", "socialUser"));
        full.put("POST", request);

        MRGSTransferManager.addToSendingBuffer(full);
        MRGSLog.v("Social user info has been sent");
    }
}
