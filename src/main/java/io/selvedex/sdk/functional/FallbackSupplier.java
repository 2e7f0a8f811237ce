package io.selvedex.sdk.functional;

/**
 * Supplies a fallback value.
 */
public interface FallbackSupplier<T> {
    /**
     * Takes no input and declares no checked exception.
     */
    T get();
}
