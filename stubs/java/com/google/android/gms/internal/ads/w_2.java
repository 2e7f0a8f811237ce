// Stand-in for a Google Mobile Ads internal type (the ads library is not served), named only as a
// parameter or return type of AdsWebHooks' hooks.
package com.google.android.gms.internal.ads;

public interface w_2 {
}
