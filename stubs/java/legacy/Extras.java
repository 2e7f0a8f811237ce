// Stand-in for the legacy Google Mobile Ads network extras marker (the ads library is not served).
package legacy;

public interface Extras {
}
