/*
 * A no-op InitializationListener. INSTANCE serves callers that need a listener but ignore
 * completion, though the public constructor allows more instances.
 */
package app.listeners;

import initialization.InitializationListener;
import initialization.InitializationState;

public final class EmptyCallback implements InitializationListener {

    public static final EmptyCallback INSTANCE = new EmptyCallback();

    @Override
    public final void onInitializationComplete(InitializationState it) {
        // Completion is ignored.
    }

    public EmptyCallback() {
    }
}
