package app.selvedex;

import io.selvedex.sdk.configuration.AbxController;

/**
 * Wraps one AbxController call so it can run later as a Runnable. kind picks the call.
 */
public final class ControllerRunnable implements Runnable {
    public final AbxController controller;
    public final int kind;

    public ControllerRunnable(AbxController abxController, int kind) {
        this.kind = kind;
        this.controller = abxController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 and 1 both call controller.gdprForget(); any other kind finishes a restart.
        switch (this.kind) {
            case 0:
                this.controller.gdprForget();
                return;
            case 1:
                this.controller.gdprForget();
                return;
            default:
                // The restart step goes through ControllerTask's static method with this
                // controller.
                AbxController.ControllerTask.onRestartCompleted(this.controller);
                return;
        }
    }
}
