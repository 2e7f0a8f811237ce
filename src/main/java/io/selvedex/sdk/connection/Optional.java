package io.selvedex.sdk.connection;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.functional.FallbackSupplier;
import io.selvedex.sdk.functional.MapConsumer;

import java.util.Objects;

/**
 * A holder like java.util.Optional, in which a null value means empty. EMPTY is shared across
 * every type parameter.
 */
public class Optional<T> {
    /**
     * Raw-typed and shared. The unchecked casts to Optional<U> hold because it never contains a
     * value.
     */
    public static final Optional<?> EMPTY = new Optional<>();

    public final T value;

    /**
     * Public constructors can make an empty instance that is not EMPTY, so test with isPresent
     * rather than ==.
     */
    public Optional() {
        this.value = null;
    }

    public Optional(T value) {
        this.value = value;
    }

    /**
     * Returns an {@code Optional<T>} containing the given value, or an empty one if
     * the value is {@code null}.
     *
     * @param <T>   The type of the value
     * @param value The value to be present
     * @return An instance containing the {@code value}
     */
    public static <T> Optional<T> of(T value) {
        // A null value returns the shared EMPTY, so of() never hands out an instance holding null.
        return value == null ? (Optional<T>) EMPTY : new Optional<>(value);
    }

    /**
     * If a value is present, passes it to the given observer, otherwise does nothing.
     *
     * @param consumer The observer to be notified, if a value is present
     * @return this instance
     */
    public Optional<T> ifPresent(IObserver<? super T> consumer) {
        if (value != null) {
            // consumer is not null-checked. It is only touched when a value is present.
            consumer.update(value);
        }

        return this;
    }

    /**
     * If a value is present, applies the provided mapping function to it and evaluates the
     * result. If the mapping function throws an exception, an empty instance
     * will be returned
     *
     * @param <U>    The type of the value to be mapped to
     * @param <E>    Any exception type that may be thrown by @{@code mapper} but not
     *               {@code Throwable}
     * @param mapper The function to apply the mapping to the value at
     * @return An instance with the mapping function applied, else an empty instance
     */
    public <U, E extends Exception> Optional<U> map(MapFunction<? super T, ? extends U, E> mapper) {
        // A null mapper throws NullPointerException even when no value is held.
        Objects.requireNonNull(mapper);
        if (!isPresent()) {
            return (Optional<U>) EMPTY;
        } else {
            try {
                // A null result or any exception from the mapper gives EMPTY.
                return Optional.of(mapper.apply(value));
            } catch (Exception e) {
                return (Optional<U>) EMPTY;
            }
        }
    }

    /**
     * Unlike the MapFunction overload, exceptions from this mapper propagate. A null result still
     * gives EMPTY.
     */
    public <U> Optional<U> map(MapConsumer<? super T, ? extends U> mapper) {
        Objects.requireNonNull(mapper);
        if (!isPresent()) {
            return (Optional<U>) EMPTY;
        } else {
            return Optional.of(mapper.apply(value));
        }
    }

    /**
     * Returns this value if not {@code null}, else the value from the provided supplying function.
     *
     * @param supplier The supplying function to invoke if this is {@code null}
     * @return The value of this, else the value from {@code supplier}
     */
    public T orElseGet(FallbackSupplier<? extends T> supplier) {
        // The supplier runs only when empty, and its result is returned as is, even null.
        return isPresent() ? value : supplier.get();
    }

    /**
     * Returns whether a value is present.
     *
     * @return true if the held value is not {@code null}
     */
    public boolean isPresent() {
        return value != null;
    }

    /**
     * The fallback is returned only when no value is held.
     */
    public T orElse(T fallback) {
        return isPresent() ? value : fallback;
    }
}
