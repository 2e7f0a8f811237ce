// Stand-in for the Google Mobile Ads hook that hands media content to a native ad view (the ads
// library is not served).
package app.ads;

import app.media.MediaContent;

public interface NativeAdListener {
    void setMediaContent(MediaContent mediaContent);
}
