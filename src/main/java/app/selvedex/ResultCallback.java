/*
 * Routes a completion result to one of two controller task handlers chosen by kind: kind 0 treats
 * the result as a Throwable failure, and any other kind treats it as a String state to apply.
 */
package app.selvedex;

import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.domain.function.Completion;

public final class ResultCallback implements Completion {
    public final AbxController.ControllerTask handlers;
    public final int kind;

    public ResultCallback(AbxController.ControllerTask handlers, int kind) {
        this.kind = kind;
        this.handlers = handlers;
    }

    @Override // io.selvedex.sdk.domain.function.Completion
    public final void handle(Object result) {
        switch (this.kind) {
            case 0:
                this.handlers.handleFailure((Throwable) result);
                return;
            default:
                // A result of any other type throws ClassCastException.
                this.handlers.applyState((String) result);
                return;
        }
    }
}
