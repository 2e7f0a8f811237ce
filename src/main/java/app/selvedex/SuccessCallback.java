package app.selvedex;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;

public final class SuccessCallback implements Completion {
    public final int kind;
    public final Runnable target;

    public SuccessCallback(Runnable target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // io.selvedex.sdk.domain.function.Completion
    public final void handle(Object result) {
        // The argument must be an Empty. Both kinds, the restart and the delete callback, run the
        // stored runnable.
        switch (this.kind) {
            case 0:
                runTarget((Empty) result);
                return;
            default:
                runTarget((Empty) result);
                return;
        }
    }

    /**
     * The restart and delete callbacks' body: the stored runnable runs if there is one.
     */
    private void runTarget(Empty result) {
        if (this.target != null) {
            this.target.run();
        }
    }
}
