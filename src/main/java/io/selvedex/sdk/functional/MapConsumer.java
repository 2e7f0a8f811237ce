package io.selvedex.sdk.functional;

import io.selvedex.sdk.domain.function.MapFunction;

/**
 * A MapFunction without a checked exception. Being the narrower type, it is the
 * Optional.map overload that a plain lambda or method reference goes to.
 */
public interface MapConsumer<T, U> extends MapFunction<T, U, RuntimeException> {
    /**
     * Redeclared without throws, so callers need not catch a checked exception.
     */
    @Override
    U apply(T value);
}
