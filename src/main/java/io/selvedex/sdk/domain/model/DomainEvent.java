package io.selvedex.sdk.domain.model;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A batch of user-property changes, applied in order.
 */
public class DomainEvent {
    /**
     * A concurrent queue lets changes be offered and drained from different threads while keeping
     * FIFO order.
     */
    public final Queue<Change> changes = new ConcurrentLinkedQueue<>();

    public void addChange(String key, Object value) {
        // Only PUT changes are added here; an UNSET change needs the Change constructor.
        changes.offer(new Change(ChangeType.PUT, key, value));
    }

    public enum ChangeType {
        PUT, UNSET
    }

    public static class Change {
        public final ChangeType type;
        /**
         * key is not final and can be changed after the change is queued.
         */
        public String key;
        public final Object value;

        public Change(ChangeType type, String key, Object value) {
            this.type = type;
            this.key = key;
            this.value = value;
        }
    }
}
