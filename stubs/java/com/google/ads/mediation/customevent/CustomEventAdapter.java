// Stand-in for the legacy Google Mobile Ads custom event adapter (the ads library is not served).
package com.google.ads.mediation.customevent;

public class CustomEventAdapter {
}
