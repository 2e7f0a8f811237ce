package io.selvedex.sdk.device;

/**
 * Marker type for work passed to handle(); it declares no methods.
 */
public interface Job {
}
