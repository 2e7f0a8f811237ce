// Stand-in for the Google Mobile Ads overlay holder (the ads library is not served): the ad web
// view it shows.
package app.overlay;

import com.google.android.gms.internal.ads.a2_2;

public class AdHolder {
    public a2_2 adDelegate;
}
