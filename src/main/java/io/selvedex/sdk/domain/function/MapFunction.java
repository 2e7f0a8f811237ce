package io.selvedex.sdk.domain.function;

/**
 * Maps a value and may throw E.
 */
public interface MapFunction<T, U, E extends Exception> {
    /**
     * The checked type E lets a failure pass through without wrapping.
     */
    U apply(T value) throws E;
}
