// Stand-in for the Google Mobile Ads provider host (the ads library is not served): the listener
// it tells of state changes.
package app.host;

public interface ProviderHost {
    interface StateListener {
        void onStateChanged(boolean state);
    }
}
