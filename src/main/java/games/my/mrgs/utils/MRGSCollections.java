package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.optional.Function;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.List;

public final class MRGSCollections {
    private MRGSCollections() {}

    /**
     * Tells whether an item matches the key.
     */
    public interface Matcher<T, K> {
        boolean matches(T item, K key);
    }

    /**
     * @return the first item that matches the key, or empty when none does or the list is null
     */
    @NonNull
    public static <T, K> Optional<T> find(@Nullable List<T> list, K key, @NonNull Matcher<? super T, ? super K> matcher) {
        if (list != null) {
            for (T item : list) {
                if (matcher.matches(item, key)) {
                    return Optional.ofNullable(item);
                }
            }
        }
        return Optional.empty();
    }

    @NonNull
    public static <T, R> List<R> map(@NonNull List<T> list, @NonNull Function<? super T, ? extends R> function) {
        List<R> result = new ArrayList<>(list.size());
        for (T item : list) {
            result.add(function.apply(item));
        }
        return result;
    }
}
