// Stand-in for the legacy Google Mobile Ads mediation banner listener (the ads library is not
// served).
package legacy;

public interface LegacyListener {
}
