package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

/**
 * A failed Result. Its simple name hides java.lang.Error where it is imported.
 */
public class Error<T> extends Result<T> {
    public final Throwable error;

    public Error(Throwable error) {
        this.error = error;
    }

    public static <T> Result<T> of(String message) {
        return new Error<>(new Exception(message));
    }

    public static <T> Result<T> of(Throwable error) {
        return new Error<>(error);
    }

    @Override
    public boolean isSucceeded() {
        // Every Error reports failure, whatever it holds.
        return false;
    }

    @Override
    public Result<T> onFailure(Completion<Throwable> completion) {
        // The completion runs synchronously, and returning this lets calls chain.
        completion.handle(error);
        return this;
    }
}
