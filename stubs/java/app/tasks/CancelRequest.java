// Stand-in for the cancel request handed to app.tasks.CancelableListener (origin not identified;
// not served).
package app.tasks;

public class CancelRequest {
}
