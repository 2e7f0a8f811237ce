package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

/**
 * The outcome of an operation: a Success holding a value or an Error holding its cause. The
 * handlers return this result, so they chain.
 */
public abstract class Result<T> {
    public abstract boolean isSucceeded();

    /**
     * Hands the value to the completion when this is a Success.
     */
    public Result<T> onSuccess(Completion<T> completion) {
        // The base does nothing and returns this, so a chain continues; Success overrides it to
        // run the completion.
        return this;
    }

    /**
     * Hands the cause to the completion when this is an Error.
     */
    public Result<T> onFailure(Completion<Throwable> completion) {
        return this;
    }

    /**
     * Runs in either case.
     */
    public Result<T> onComplete(Runnable runnable) {
        // runnable must be non-null; it runs synchronously before this returns.
        runnable.run();
        return this;
    }
}
