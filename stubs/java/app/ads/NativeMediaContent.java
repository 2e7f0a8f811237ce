// Stand-in for the media content a Google Mobile Ads native ad provides (the ads library is not
// served).
package app.ads;

import app.media.MediaContent;

public class NativeMediaContent implements MediaContent {
}
