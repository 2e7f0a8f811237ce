package io.selvedex.sdk.device;

/**
 * Work passed to handle(); it is told when the provider has collected its values.
 */
public interface Job {
    void onInitSuccess();
}
