package io.selvedex.sdk.component;

/**
 * Told of each new value of what it observes.
 */
public interface IObserver<T> {
    void update(T value);
}
