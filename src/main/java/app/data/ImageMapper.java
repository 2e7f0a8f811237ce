package app.data;

import com.google.android.datatransport.runtime.synchronization.SynchronizationException;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.functional.FallbackSupplier;
import io.selvedex.sdk.functional.MapConsumer;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;

import org.json.JSONObject;

/** Shared callback implementations; {@link #kind} selects which one an instance performs. */
public final class ImageMapper implements EventStore.Function, FallbackSupplier, MapConsumer  {
    @Override
    public Object get() {
        // Kind 1 gives CoreWrapper.alwaysFalse(). The default covers kinds 2 and 3 and returns a
        // new empty HashMap on every call.
        switch (kind) {
            case 1: return CoreWrapper.alwaysFalse();
            default: return new HashMap();
        }
    }

    public static final ImageMapper configFactory = new ImageMapper(1),
    mapFactory = new ImageMapper(2),
    jsonMapFactory = new ImageMapper(3);

    public final int kind;

    public ImageMapper(final int kind) {
        this.kind = kind;
    }


    @Override
    public Object apply(final Object o) {
        // Kind 3 converts the given JSONObject to a map; any other input type throws
        // ClassCastException. The other kinds get a Throwable and fail.
        if (kind == 3) {
            return CommonUtils.getMapFromJSONObject((JSONObject)o);
        }
        return lockFailed(o);
    }

    private Object lockFailed(final Object o) {
        // Never returns normally. It always throws, keeping the given Throwable as the cause.
        Throwable cause = (Throwable) o;
        throw new SynchronizationException("Timed out while trying to acquire the lock.", cause);
    }
}
