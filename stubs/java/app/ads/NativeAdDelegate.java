// Stand-in for the Google Mobile Ads delegate behind a NativeAdView (the ads library is not
// served).
package app.ads;

import android.os.RemoteException;

public interface NativeAdDelegate {
    void setMediaContent(Object mediaContent) throws RemoteException;
}
