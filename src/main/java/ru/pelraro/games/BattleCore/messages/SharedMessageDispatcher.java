package ru.pelraro.games.BattleCore.messages;

import android.util.Log;

/**
 * Hands the game's messages on. Nothing on the Java side listens to them, so each message is
 * logged under this class's name.
 */
public class SharedMessageDispatcher {
    private static final String TAG = SharedMessageDispatcher.class.getName();
    private static final SharedMessageDispatcher instance = new SharedMessageDispatcher();

    public static SharedMessageDispatcher getInstance() {
        return instance;
    }

    /** A message that is only a type, such as "CoreMessageType.USER_REGISTERED". */
    public void dispatch(String messageType) {
        Log.d(TAG, "dispatch " + messageType);
    }

    /** A message that carries data, such as an AuthorizationMessage or a PurchaseCompleteMessage. */
    public void dispatchCustomMessage(Object message) {
        Log.d(TAG, "dispatchCustomMessage " + message);
    }
}
