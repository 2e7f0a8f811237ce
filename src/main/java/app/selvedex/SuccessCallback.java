package app.selvedex;

import io.selvedex.sdk.configuration.a_2;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;

public final class SuccessCallback implements Completion {
    public final int kind;
    public final Runnable target;

    public SuccessCallback(Runnable runnable, int i) {
        this.kind = i;
        this.target = runnable;
    }

    @Override // io.selvedex.sdk.domain.function.Completion
    public final void handle(Object obj) {
        // The argument must be an Empty. Kind 0 routes to b and other kinds to a, both given the
        // stored runnable.
        switch (this.kind) {
            case 0:
                a_2.b_2.b(this.target, (Empty) obj);
                return;
            default:
                a_2.b_2.a(this.target, (Empty) obj);
                return;
        }
    }
}
