package io.selvedex.sdk.connection;

import io.selvedex.sdk.domain.model.SessionPayload;

import java.util.HashMap;

public interface SessionFactory {
    SessionPayload provideContext();

    /**
     * Fallback that builds a new payload on each call, with a null first argument and an empty
     * map.
     */
    class EmptyContextProvider implements SessionFactory {
        @Override
        public SessionPayload provideContext() {
            return new SessionPayload(null, new HashMap<>());
        }
    }
}
