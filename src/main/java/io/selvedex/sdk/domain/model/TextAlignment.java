package io.selvedex.sdk.domain.model;

/**
 * The text alignment values of an in-app message.
 */
public enum TextAlignment {
    CENTER("center");

    private final String value;

    TextAlignment(String value) {
        this.value = value;
    }

    /**
     * Returns the lowercase string form, "center" for the only constant.
     */
    public String getValue() {
        return value;
    }
}
