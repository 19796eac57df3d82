package games.my.mrgs.support;

import androidx.annotation.NonNull;

/**
 * A support ticket, such as the one an account deletion request opens. Its id cancels the request.
 */
public final class MRGSMyGamesSupportTicket {

    private final long id;

    public MRGSMyGamesSupportTicket(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSMyGamesSupportTicket{id=" + id + '}';
    }
}
