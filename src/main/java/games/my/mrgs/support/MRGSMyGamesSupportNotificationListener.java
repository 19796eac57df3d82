package games.my.mrgs.support;

/**
 * Hears of support answers that the user hasn't read yet. Asked when the app comes to the
 * foreground while a listener is set (see MRGSMyGamesSupport#setSupportNotificationListener).
 */
public interface MRGSMyGamesSupportNotificationListener {

    /**
     * @param count number of the user's tickets with unread answers, at least 1.
     */
    void onReceiveUnreadTickets(int count);
}
