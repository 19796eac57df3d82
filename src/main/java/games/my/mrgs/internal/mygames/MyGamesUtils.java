package games.my.mrgs.internal.mygames;

import androidx.annotation.Nullable;

/**
 * The player's account id; known only when an authentication module signs the player in.
 */
public final class MyGamesUtils {
    private MyGamesUtils() {
    }

    @Nullable
    public static String retrieveUserId() {
        return null;
    }
}
