// Stand-in for Firebase's heartbeat info interface (firebase-common, not served).
package component;

public interface HeartbeatStatusSource {
    int checkStatus(String sdkName);
}
