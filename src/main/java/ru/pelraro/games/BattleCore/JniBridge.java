package ru.pelraro.games.BattleCore;

/**
 * Calls into the game's native library (Java_ru_pelraro_games_BattleCore_JniBridge_*).
 */
public class JniBridge {
    /** Tells the native side that the permission of this type (see Permissions) was granted. */
    public static native void permissionGranted(int permissionType);
}
