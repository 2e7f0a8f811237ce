/*
 * Supplies a SessionPayload snapshot. EmptySnapshotProvider builds a new one from null and an
 * empty HashMap on each call.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.domain.model.SessionPayload;

import java.util.HashMap;

public interface UserPropertySnapshotProvider {
    SessionPayload getSnapshot();

    class EmptySnapshotProvider implements UserPropertySnapshotProvider {
        @Override
        public SessionPayload getSnapshot() {
            return new SessionPayload(null, new HashMap<>());
        }
    }
}
