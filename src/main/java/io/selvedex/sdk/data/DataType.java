package io.selvedex.sdk.data;

/**
 * The type of a DataKey's value; it is the prefix of the key's name.
 */
public enum DataType {
    /**
     * DataUnit's getters throw DataTypeException unless the key's type matches exactly.
     */
    BOOLEAN, DOUBLE, INT, LONG, STRING
}
