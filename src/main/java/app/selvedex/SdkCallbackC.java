package app.selvedex;

import io.selvedex.sdk.configuration.AbxController;

public final class SdkCallbackC implements Runnable {
    public final AbxController config;
    public final int kind;

    public SdkCallbackC(AbxController abxController, int i) {
        this.kind = i;
        this.config = abxController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 and 1 both call config.gdprForget(). Any other kind finishes a restart instead.
        switch (this.kind) {
            case 0:
                this.config.gdprForget();
                return;
            case 1:
                this.config.gdprForget();
                return;
            default:
                AbxController.ControllerTask.onRestartCompleted(this.config);
                return;
        }
    }
}
