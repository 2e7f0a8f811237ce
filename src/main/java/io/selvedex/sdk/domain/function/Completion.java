package io.selvedex.sdk.domain.function;

/**
 * Receives the outcome of an operation that finishes later.
 */
public interface Completion<T> {
    /**
     * Error.onFailure calls this at once with its stored Throwable.
     */
    void handle(T result);
}
