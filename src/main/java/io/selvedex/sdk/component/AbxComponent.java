package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.registry.DataRegistry;

/**
 * Hands out the SDK's shared parts, creating each on first use.
 */
public interface AbxComponent {
    Context getContext() throws ComponentCreationException;

    DataRegistry getDataRegistry() throws ComponentCreationException;

    /**
     * A part could not be created, for example because no context was given yet.
     */
    class ComponentCreationException extends Exception {
        public ComponentCreationException(String message) {
            super(message);
        }
    }
}
