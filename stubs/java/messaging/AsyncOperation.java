// Stand-in for a Google Play services marker interface that messaging.MessengerRequest carries
// (origin not identified; not served). It has no members.
package messaging;

public interface AsyncOperation {
}
