package app.selvedex;

import io.selvedex.sdk.connection.k_2;
import io.selvedex.sdk.configuration.a_2;
import io.selvedex.sdk.f.c_2;
import io.selvedex.sdk.registry.b_2;

public final class SdkCallbackB implements b_2 {
    public final int kind;
    public final Object target;

    /**
     * Only 0 or 1 may be passed here. Any other kind reaches the default branch, which casts
     * target to k_2 and throws ClassCastException.
     */
    public SdkCallbackB(a_2 abxController, int i) {
        this.kind = i;
        this.target = abxController;
    }

    /**
     * Kind is fixed to 2 so that calls always take the k_2 branch.
     */
    public SdkCallbackB(k_2 eventSampler) {
        this.kind = 2;
        this.target = eventSampler;
    }

    @Override // io.selvedex.sdk.k.b_2
    public final void a(c_2 dataUnit, c_2 dataUnit2) {
        switch (this.kind) {
            case 0:
                a_2.a((a_2) this.target, dataUnit, dataUnit2);
                return;
            case 1:
                a_2.c((a_2) this.target, dataUnit, dataUnit2);
                return;
            default:
                k_2.a((k_2) this.target, dataUnit, dataUnit2);
                return;
        }
    }
}
