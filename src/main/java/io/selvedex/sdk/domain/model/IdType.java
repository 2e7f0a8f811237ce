package io.selvedex.sdk.domain.model;

/**
 * The id that event sampling is keyed on.
 */
public enum IdType {
    /**
     * NONE is a value of its own, separate from a null IdType.
     */
    ADID, LOG_ID, NONE
}
