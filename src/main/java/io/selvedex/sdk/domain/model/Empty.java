package io.selvedex.sdk.domain.model;

/**
 * The value of a Result that carries nothing.
 */
public final class Empty {
    public static final Empty INSTANCE = new Empty();

    /**
     * INSTANCE is the only value, so == is enough to compare.
     */
    private Empty() {
    }
}
