package ru.pelraro.games.BattleCore.messages;

/**
 * Tells that the game's user with this id has signed in.
 */
public class AuthorizationMessage {
    private final int userId;

    public AuthorizationMessage(int userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "AuthorizationMessage(userId=" + userId + ")";
    }
}
