package io.selvedex.sdk.exception;

/**
 * Thrown by an SDK state for a call it cannot take.
 */
public class SdkRuntimeException extends RuntimeException {
}
