/*
 * String storage by key that can read, write and wipe all entries.
 */
package io.selvedex.sdk.storage;

public interface KeyValueStore {
    String getString(String key);
    void clear();
    void putString(String key, String value);
}
