/*
 * Receives a key's previous data unit, null if none, and its replacement.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.data.DataUnit;

import javax.annotation.Nullable;

@FunctionalInterface
public interface DataChangeListener {
    void onChanged(@Nullable DataUnit priorDU, DataUnit newDU);
}
