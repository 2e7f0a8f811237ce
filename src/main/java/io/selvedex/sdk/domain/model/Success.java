package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

public class Success<T> extends Result<T> {
    public final T value;

    public Success(T value) {
        this.value = value;
    }

    public static <T> Result<T> of(T value) {
        return new Success<>(value);
    }

    public static Result<Empty> empty() {
        // A success with no value holds Empty.INSTANCE rather than null.
        return new Success<>(Empty.INSTANCE);
    }

    @Override
    public boolean isSucceeded() {
        return true;
    }

    @Override
    public Result<T> onSuccess(Completion<T> completion) {
        // The completion runs at once, on the calling thread, before this returns.
        completion.handle(value);
        return this;
    }
}
