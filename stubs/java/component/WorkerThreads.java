// Stand-in for Firebase's heartbeat thread factory (firebase-common, not served).
package component;

import java.util.concurrent.ThreadFactory;

public final class WorkerThreads {
    public static final ThreadFactory DEFAULT = runnable -> new Thread(runnable, "heartbeat-information-executor");
}
