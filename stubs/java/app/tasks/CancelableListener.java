// Stand-in for the library listener told to cancel scheduled work (origin not identified; not
// served).
package app.tasks;

public interface CancelableListener {
    void cancel(CancelRequest cancelRequest);
}
