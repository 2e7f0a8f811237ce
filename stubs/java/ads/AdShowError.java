// Stand-in for Google Mobile Ads' AdError (the ads library is not served): the readable name of the
// obfuscated s2.a_2.
package ads;

public class AdShowError {
}
