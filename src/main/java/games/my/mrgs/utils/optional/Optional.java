/*
 * A value-or-nothing holder in which null and absence are the same thing. ofNullable returns the
 * single shared EMPTY instance for null and a new holder otherwise. of simply delegates to it, so
 * of(null) does not throw. Every accessor branches on whether the value is non-null. map wraps the
 * mapper's result through ofNullable, so a mapper that returns null yields an empty Optional.
 */
package games.my.mrgs.utils.optional;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.NoSuchElementException;

/**
 * A value that may be absent. Null always counts as absent, so of(null) gives an empty Optional.
 */
public final class Optional<T> {
    /**
     * One shared empty instance. empty() casts it to any T, which is sound because it holds no
     * value.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    @Nullable
    private final T value;

    private Optional(@Nullable T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    @NonNull
    public static <T> Optional<T> of(T value) {
        return ofNullable(value);
    }

    @NonNull
    public static <T> Optional<T> ofNullable(@Nullable T value) {
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * @throws NoSuchElementException when no value is present
     */
    @NonNull
    public T get() {
        // The only accessor that throws. Check isPresent or use orElse when the value may be
        // absent.
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public T orElseGet(@NonNull Supplier<? extends T> supplier) {
        // The supplier is called only when no value is present.
        return value != null ? value : supplier.get();
    }

    @NonNull
    public <R> Optional<R> map(@NonNull Function<? super T, ? extends R> mapper) {
        return value != null ? Optional.<R>ofNullable(mapper.apply(value)) : Optional.<R>empty();
    }

    public void ifPresent(@NonNull Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }
}
