package io.selvedex.sdk.domain.model;

/**
 * Where the SDK stands after a user asked to delete their data or to restart the SDK.
 */
public enum DrState {
    /**
     * Each delete or restart state comes in a synced and a not-synced form.
     */
    NORMAL,
    INIT_RESTART_SYNCED,
    INIT_RESTART_NOT_SYNCED,
    DELETE_NOT_SYNCED,
    DELETE_SYNCED
}
