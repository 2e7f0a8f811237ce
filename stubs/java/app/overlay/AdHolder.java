// Stand-in for the Google Mobile Ads overlay holder (the ads library is not served): the ad web
// view it shows.
package app.overlay;

import com.google.android.gms.internal.ads.AdWebView;

public class AdHolder {
    public AdWebView adDelegate;
}
