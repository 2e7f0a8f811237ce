// Stand-in for the Google Mobile Ads callback told the result of a URL load (the ads library is
// not served).
package adsutil;

public interface UrlCallback {
    void deliver(Object result);
}
