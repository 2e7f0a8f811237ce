/*
 * Packs several callback interfaces into one class, with a final kind choosing what get and apply
 * do, while onComplete ignores it. Five shared instances carry kinds 1 to 5. In apply, kind 3
 * gives a growth event parameter's JSON and kind 2 reads a fetch mode from a DataRegistry. Every
 * other kind treats its input as a Throwable and throws.
 */
package app.data;

import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.functional.FallbackSupplier;
import io.selvedex.sdk.functional.MapConsumer;
import io.selvedex.sdk.history.ActionHistoryRepository;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.HashMap;

/** Shared callback implementations; {@link #kind} selects which one an instance performs. */
public final class FunctionHelper implements EventStore.Function,  OnCompleteListener, MapConsumer, MapFunction, FallbackSupplier {
    @Override
    public Object get() {
        // Only kind 4 yields a fresh HashMap; kinds 1, 2, 3 and 5 return
        // ActionHistoryRepository.emptyString().
        switch (kind) {
            case 4: return new HashMap();
            default: return ActionHistoryRepository.emptyString();
        }
    }

    public static final FunctionHelper sdkFactory = new FunctionHelper(1),
    paramsFactory = new FunctionHelper(2),
    mapFactory = new FunctionHelper(3),
    listFactory = new FunctionHelper(4),
    taskFactory = new FunctionHelper(5);

    public final int kind;

    public FunctionHelper(final int kind) {
        this.kind = kind;
    }


    @Override
    public void onComplete(final Task task) {
        // Failed or cancelled tasks are ignored, and getResult is reached only on success because
        // it throws for a failed task.
        if (task.isSuccessful()) {
            System.out.println(task.getResult());
        }
    }

    /**
     * Never returns normally: it always throws, keeping the given Throwable as the cause, and a
     * non-Throwable input fails the cast first.
     */
    private Object openFailed(final Object o) {
        Throwable cause = (Throwable) o;
        throw new SynchronizationException("Timed out while trying to open db.", cause);
    }

    @Override
    public Object apply(final Object o) {
        // Kind 2 reads the in-app message fetch mode from a DataRegistry and kind 3 expects a
        // DfnGrowthEventParam and returns its JSON. The other kinds get a Throwable and fail.
        switch (this.kind) {
            case 3: {
                return ((DfnGrowthEventParam) o).getJson();
            }
            case 2: {
                return CoreWrapper.getInAppMessageFetchModeValue((DataRegistry) o);
            }
            // Covers kinds 1, 4 and 5.
            default: {
                return openFailed(o);
            }
        }
    }
}
