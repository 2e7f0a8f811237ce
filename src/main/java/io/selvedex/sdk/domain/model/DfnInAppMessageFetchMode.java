package io.selvedex.sdk.domain.model;

/**
 * Whose in-app messages are fetched: the device's (ADID) or the signed-in user's (USER_ID). The
 * value is what the DataRegistry keeps.
 */
public enum DfnInAppMessageFetchMode {
    ADID(0), USER_ID(1);

    private final int value;

    DfnInAppMessageFetchMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown or unset value (-1) means ADID.
     */
    public static DfnInAppMessageFetchMode fromInteger(int value) {
        // For example, 1 gives USER_ID, while 0, -1 or 7 give ADID.
        return value == USER_ID.value ? USER_ID : ADID;
    }
}
