package games.my.mrgs.internal.functions;

/**
 * Gives the current value each time it is asked.
 */
public interface Provider<T> {
    T get();
}
