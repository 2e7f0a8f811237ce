package app.selvedex;

import io.selvedex.sdk.domain.function.Completion;

public final class FailureCallback implements Completion {
    public final int kind;
    public final Runnable target;

    public FailureCallback(Runnable target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // io.selvedex.sdk.domain.function.Completion
    public final void handle(Object result) {
        // The argument must be a Throwable. Both kinds, the restart and the delete callback,
        // run the stored runnable.
        switch (this.kind) {
            case 0:
                runTarget((Throwable) result);
                return;
            default:
                runTarget((Throwable) result);
                return;
        }
    }

    /**
     * The restart and delete callbacks' body: the stored runnable runs if there is one.
     */
    private void runTarget(Throwable result) {
        if (this.target != null) {
            this.target.run();
        }
    }
}
