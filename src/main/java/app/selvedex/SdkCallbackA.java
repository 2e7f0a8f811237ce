package app.selvedex;

import io.selvedex.sdk.configuration.a_2;
import io.selvedex.sdk.f.c_2;
import io.selvedex.sdk.registry.b_2;

public final class SdkCallbackA implements b_2 {
    public final a_2 config;
    public final int kind;

    public SdkCallbackA(a_2 abxController, int i) {
        this.kind = i;
        this.config = abxController;
    }

    @Override // io.selvedex.sdk.k.b_2
    public final void a(c_2 dataUnit, c_2 dataUnit2) {
        // The kind picks the static handler on a_2: 0 goes to e, 1 to d, and anything else to b.
        // Both data units are passed in order.
        switch (this.kind) {
            case 0:
                a_2.e(this.config, dataUnit, dataUnit2);
                return;
            case 1:
                a_2.d(this.config, dataUnit, dataUnit2);
                return;
            default:
                a_2.b(this.config, dataUnit, dataUnit2);
                return;
        }
    }
}
