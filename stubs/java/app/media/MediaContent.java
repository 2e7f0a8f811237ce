// Stand-in for Google Mobile Ads' MediaContent type (the ads library is not served).
package app.media;

public interface MediaContent {
}
