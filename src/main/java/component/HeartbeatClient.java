/*
 * Reports whether heartbeats are due for an SDK by checking lazily created HeartbeatStorage twice:
 * once under the SDK's own name and once under the shared "fire-global" key. It folds the two
 * results into one int status code. The constructor stores a Lazy over a StorageSupplier, so the
 * storage is built on the first provider.get() call rather than when the client is made.
 */
package component;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import di.StorageSupplier;

public class HeartbeatClient implements HeartbeatStatusSource {

    public Provider<HeartbeatStorage> provider;
    public static final int STATUS_OK = 0;
    private static final int STATUS_GLOBAL = 3;
    private static final int STATUS_APP_SPECIFIC = 2;
    private static final int STATUS_BOTH = 4;
    private static final int STATUS_NONE = 1;

    public HeartbeatClient(Context context, Set<HeartbeatListener> delegates) {
        // Wrapping the supplier in Lazy defers building storage until checkStatus first runs.
        Lazy<HeartbeatStorage> provider =
                new Lazy<>(
                        new StorageSupplier(
                                context));

        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(
                0,
                1,
                30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue(),
                WorkerThreads.DEFAULT);

        this.provider = provider;
    }

    @Override
    public int checkStatus(String sdkName) {
        // One timestamp is taken up front so the per-SDK check and the global check judge the same
        // instant.
        long now = System.currentTimeMillis();
        boolean appSpecific = provider.get().isDue(sdkName, now);

        HeartbeatStorage global = provider.get();
        boolean isGlobal;
        // The storage's isDue is synchronized, so the per-SDK check above is locked as well.
        synchronized (global) {
            isGlobal = global.isDue("fire-global", now);
        }

        // The combined case must be tested first; the single-key branches below would otherwise
        // claim it. For example, both due gives 4, only global gives 3, only per-SDK gives 2, and
        // neither gives 1.
        if (appSpecific && isGlobal) {
            return STATUS_BOTH;
        }

        if (isGlobal) {
            return STATUS_GLOBAL;
        }
        if (appSpecific) {
            return STATUS_APP_SPECIFIC;
        }
        return STATUS_NONE;
    }
}
