package app.data;

import com.belrivio.bibles.MainActivity;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;

import java.util.HashMap;

/** Shared callback implementations; {@link #kind} selects which one an instance performs. */
public final class FunctionHelper implements EventStore.Function,  tasks.OnCompleteListener, io.selvedex.sdk.o.a_2, io.selvedex.sdk.domain.function.a_2, io.selvedex.sdk.o.b_2 {
    @Override
    public Object a() {
        // Only kind 4 gets a new HashMap. Every other kind delegates to the same call.
        switch (kind) {
            case 4: return new HashMap();
            default: return io.selvedex.sdk.j.a_2.b();
        }
    }

    public static final FunctionHelper sdkFactory = new FunctionHelper(1),
    paramsFactory = new FunctionHelper(2),
    mapFactory = new FunctionHelper(3),
    listFactory = new FunctionHelper(4),
    taskFactory = new FunctionHelper(5);

    public final int kind;

    public FunctionHelper(final int n) {
        this.kind = n;
    }


    @Override
    public void onComplete(final tasks.Task task) {
        int i = MainActivity.DEFAULT_VALUE;
        // Only a successful task's result is printed. An unsuccessful task produces no output.
        if (task.isSuccessful()) {
            System.out.println(task.getResult());
        }
    }

    @Override
    public Object apply(final Object o) {
        // Never returns normally. It always throws, keeping the given Throwable as the cause.
        Throwable cause = (Throwable) o;
        final transport.Encoding encoding = EventStore.ENCODING;
        throw new sync.SynchronizationException("Timed out while trying to open db.", cause);
    }

    @Override
    public Object a(final Object o) {
        // Kind 2 casts its input to a different type. Every other kind expects a
        // DfnGrowthEventParam and returns its JSON.
        switch (this.kind) {
            default: {
                return ((DfnGrowthEventParam) o).getJson();
            }
            case 2: {
                return CoreWrapper.a((io.selvedex.sdk.k.a_2) o);
            }
        }
    }
}
