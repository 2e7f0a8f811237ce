package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.connection.EventBuffer;
import io.selvedex.sdk.connection.EventSampler;
import io.selvedex.sdk.connection.UserPropertyStore;
import io.selvedex.sdk.launch.DailyFirstOpenGenerator;
import io.selvedex.sdk.launch.DeeplinkHandler;
import io.selvedex.sdk.launch.LaunchStateProvider;
import io.selvedex.sdk.registry.DataRegistry;

/**
 * Hands out the SDK's shared parts, creating each on first use.
 */
public interface AbxComponent {
    Context getContext() throws ComponentCreationException;

    DataRegistry getDataRegistry() throws ComponentCreationException;

    EventBuffer getEventBuffer() throws ComponentCreationException;

    EventSampler getEventFilter() throws ComponentCreationException;

    UserPropertyStore getUserPropertyStore() throws ComponentCreationException;

    DailyFirstOpenGenerator getDailyFirstOpenGenerator() throws ComponentCreationException;

    LaunchStateProvider getLaunchStateProvider() throws ComponentCreationException;

    DeeplinkHandler getDeeplinkHandler() throws ComponentCreationException;

    /**
     * A part could not be created, for example because no context was given yet.
     */
    class ComponentCreationException extends Exception {
        public ComponentCreationException(String message) {
            super(message);
        }
    }
}
