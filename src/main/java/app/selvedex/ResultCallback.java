package app.selvedex;

import io.selvedex.sdk.configuration.a_2;
import io.selvedex.sdk.domain.function.Completion;

public final class ResultCallback implements Completion {
    public final a_2.b_2 handlers;
    public final int kind;

    public ResultCallback(a_2.b_2 handlers, int i) {
        this.kind = i;
        this.handlers = handlers;
    }

    @Override // io.selvedex.sdk.domain.function.Completion
    public final void handle(Object obj) {
        // Kind 0 expects a Throwable and other kinds expect a String. Any other argument type
        // throws ClassCastException.
        switch (this.kind) {
            case 0:
                a_2.b_2.b(this.handlers, (Throwable) obj);
                return;
            default:
                a_2.b_2.c(this.handlers, (String) obj);
                return;
        }
    }
}
