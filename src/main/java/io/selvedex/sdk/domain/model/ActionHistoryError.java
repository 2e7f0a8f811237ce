package io.selvedex.sdk.domain.model;

/**
 * The ways an action-history call fails; getError gives the matching Error result.
 */
public enum ActionHistoryError {
    SQLITE_QUERY_ERROR("Action history database query failed"),
    NULL_ACTION_HISTORY_API_MODEL_ERROR("Action history request could not be built"),
    DELETE_REMOTE_DB_FAIL_ERROR("Deleting action history on the server failed"),
    SYNC_SERVER_ERROR("Fetching action history from the server failed"),
    NULL_RESPONSE_ERROR("Action history response is empty"),
    NO_APPKEY_ERROR("App key is not set"),
    NULL_ID_ERROR("Neither user id nor ADID is set");

    private final String errorMessage;

    ActionHistoryError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Each call wraps the message in a new Exception; T is free, so the error fits any Result
     * type.
     */
    public <T> Result<T> getError() {
        return Error.of(errorMessage);
    }
}
