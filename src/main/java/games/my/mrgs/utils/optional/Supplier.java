package games.my.mrgs.utils.optional;

/**
 * Gives a value on request.
 */
public interface Supplier<T> {
    T get();
}
