package games.my.mrgs.utils.optional;

/**
 * Gives the current value each time it is asked.
 */
public interface Provider<T> {
    T get();
}
