// Stand-in for the Google Mobile Ads ad web view (the ads library is not served): the one call the
// code makes on it when an ad overlay's state changes.
package com.google.android.gms.internal.ads;

public interface AdWebView {
    void onOverlayStateChanged();
}
