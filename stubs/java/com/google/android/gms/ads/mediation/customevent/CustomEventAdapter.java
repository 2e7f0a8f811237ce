// Stand-in for Google Mobile Ads' custom event adapter (the ads library is not served).
package com.google.android.gms.ads.mediation.customevent;

public class CustomEventAdapter {
}
