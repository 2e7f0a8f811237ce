package io.selvedex.sdk.domain.model;

/**
 * Whose action history a server call is about: the signed-in user or the device's ADID.
 */
public enum ActionHistoryIdType {
    /**
     * ActionHistoryDeleteRequest picks the device url only for ADID.
     */
    USER_ID, ADID
}
