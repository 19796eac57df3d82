package games.my.mrgs.support.internal.api;

/**
 * A request in flight; after dispose() its callback is not called.
 */
public interface Disposable {

    void dispose();
}
