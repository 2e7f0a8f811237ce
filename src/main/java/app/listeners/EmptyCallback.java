package app.listeners;

import com.belrivio.bibles.MainActivity;

import initialization.InitializationListener;
import initialization.InitializationState;

/**
 * Shared instance for initialization results that need no action.
 */
public final class EmptyCallback implements InitializationListener {

    public static final EmptyCallback INSTANCE = new EmptyCallback();

    @Override
    public final void onInitializationComplete(InitializationState it) {
        // Reading this value changes no state; completion is otherwise ignored.
        int v = MainActivity.DEFAULT_VALUE;
    }

    public EmptyCallback() {
    }
}
