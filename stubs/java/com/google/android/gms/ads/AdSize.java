// Stand-in for Google Mobile Ads' ad size (the ads library is not served), named only as a
// parameter of the banner mediation configuration.
package com.google.android.gms.ads;

public class AdSize {
}
