package app.data;

import com.google.android.datatransport.Encoding;

/**
 * The event store's pieces the datatransport callbacks here name: a function over a cursor (or a
 * failure) and the encoding stored events carry when none is given.
 */
public final class EventStore {
    /**
     * Events stored without an encoding of their own take this "proto" encoding.
     */
    public static final Encoding ENCODING = Encoding.of("proto");

    public interface Function<T, U> {
        U apply(T input);
    }

    private EventStore() {}
}
