package games.my.mrgs.utils.optional;

/**
 * Takes two values and returns nothing.
 */
public interface BiConsumer<T, U> {
    void accept(T first, U second);
}
