package games.my.mrgs.internal.mygames;

import androidx.annotation.Nullable;

/**
 * The user's MY.GAMES account id; known only when an authentication module signs the user in.
 */
public final class MyGamesUtils {
    private MyGamesUtils() {
    }

    @Nullable
    public static String retrieveUserId() {
        return null;
    }
}
