package app.selvedex;

import io.selvedex.sdk.configuration.a_2;

public final class SdkCallbackC implements Runnable {
    public final a_2 config;
    public final int kind;

    public SdkCallbackC(a_2 abxController, int i) {
        this.kind = i;
        this.config = abxController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 and 1 both call config.a(). Any other kind goes through a_2.b_2.a instead.
        switch (this.kind) {
            case 0:
                this.config.a();
                return;
            case 1:
                this.config.a();
                return;
            default:
                a_2.b_2.a(this.config);
                return;
        }
    }
}
