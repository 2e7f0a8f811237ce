// Stand-in for Firebase's heartbeat consumer marker (firebase-common, not served): the set of
// these that the heartbeat component is built with.
package component;

public interface HeartbeatListener {
}
