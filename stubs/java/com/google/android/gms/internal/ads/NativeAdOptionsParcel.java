// Stand-in for Google Mobile Ads' native ad options parcel (the ads library is not served), named
// only as a parameter of the native mediation configuration.
package com.google.android.gms.internal.ads;

public class NativeAdOptionsParcel {
}
