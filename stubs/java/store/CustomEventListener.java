// Stand-in for Google Mobile Ads' custom event listener (the ads library is not served). The code
// implements none of its calls, so it has none.
package store;

public interface CustomEventListener {
}
