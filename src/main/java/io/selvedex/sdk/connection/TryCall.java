/*
 * Runs a supplier that may throw, either wrapping its result in this package's Optional or
 * substituting a fallback. Any Exception, checked or unchecked, is caught, while Errors propagate.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.domain.function.ThrowingSupplier;
import io.selvedex.sdk.functional.FallbackSupplier;

public class TryCall<T, E extends Exception> {
    public static <T, E extends Exception> Optional<T> attempt(ThrowingSupplier<T, E> supplier) {
        try {
            return new Optional<>(supplier.get());
        } catch (Exception e) {
            return (Optional<T>) Optional.EMPTY;
        }
    }

    public static <T, E extends Exception> T getOrFallback(ThrowingSupplier<T, E> supplier, FallbackSupplier<T> fallback) {
        try {
            return supplier.get();
        } catch (Exception e) {
            return fallback.get();
        }
    }
}
