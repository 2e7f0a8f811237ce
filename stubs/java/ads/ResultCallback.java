// Stand-in for the Google Mobile Ads hook told of a text response before its listener (the ads
// library is not served).
package ads;

public interface ResultCallback {
    void onResult(String result);
}
