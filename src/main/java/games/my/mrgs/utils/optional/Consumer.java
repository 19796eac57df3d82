package games.my.mrgs.utils.optional;

/**
 * Takes one value and returns nothing.
 */
public interface Consumer<T> {
    void accept(T value);
}
