// Stand-in for Google Mobile Ads' NativeAdView (the ads library is not served): a plain frame that
// holds the delegate the ads SDK would attach to it.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.ads.NativeAdDelegate;

public class NativeAdView extends FrameLayout {
    public NativeAdDelegate delegate;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
