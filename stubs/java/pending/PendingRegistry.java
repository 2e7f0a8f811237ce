// Stand-in for the Google Play services registry of pending task sources (not served): each source
// is dropped once its task completes.
package pending;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PendingRegistry {
    public final Set<TaskCompletionSource<?>> sources = Collections.synchronizedSet(new HashSet<>());
}
