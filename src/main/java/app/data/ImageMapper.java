package app.data;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;

import org.json.JSONObject;

/** Shared callback implementations; {@link #kind} selects which one an instance performs. */
public final class ImageMapper implements EventStore.Function, io.selvedex.sdk.o.b_2, io.selvedex.sdk.o.a_2  {
    @Override
    public Object a() {
        // Kind 1 calls CoreWrapper.a(). The default covers kinds 2 and 3 and returns a new empty
        // HashMap on every call.
        switch (kind) {
            case 1: return CoreWrapper.a();
            default: return new HashMap();
        }
    }

    public static final ImageMapper configFactory = new ImageMapper(1),
    mapFactory = new ImageMapper(2),
    jsonMapFactory = new ImageMapper(3);

    public final int kind;

    public ImageMapper(final int n) {
        this.kind = n;
    }


    @Override
    public Object a(final Object o) {
        // Every kind converts the given JSONObject to a map. Any other input type throws
        // ClassCastException.
        return CommonUtils.getMapFromJSONObject((JSONObject)o);
    }

    @Override
    public Object apply(final Object o) {
        // Never returns normally. It always throws, keeping the given Throwable as the cause.
        Throwable cause = (Throwable) o;
        final transport.Encoding encoding = EventStore.ENCODING;
        throw new sync.SynchronizationException("Timed out while trying to acquire the lock.", cause);
    }
}
