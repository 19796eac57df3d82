package ru.pelraro.games.BattleCore;

/**
 * The game's MRGS settings; the SDK's options are in assets/MRGService.xml.
 */
public class Configuration {
    public static final String MRGS_APP_ID = "1234";
    public static final String MRGS_SECRET = "battlecore-secret";
    public static final boolean MRGS_PUSH_ENABLED = true;
}
