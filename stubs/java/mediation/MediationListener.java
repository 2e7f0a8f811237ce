// Stand-in for Google Mobile Ads' mediation banner listener (the ads library is not served).
package mediation;

public interface MediationListener {
}
