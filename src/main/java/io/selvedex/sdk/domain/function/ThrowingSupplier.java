package io.selvedex.sdk.domain.function;

/**
 * Supplies a value and may throw E.
 */
public interface ThrowingSupplier<T, E extends Exception> {
    /**
     * Unlike java.util.function.Supplier, this may throw the checked exception E.
     */
    T get() throws E;
}
