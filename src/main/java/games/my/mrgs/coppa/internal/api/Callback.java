package games.my.mrgs.coppa.internal.api;

/**
 * Result of one CoppaApi request, called on the thread that ran it.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Exception e);
}
