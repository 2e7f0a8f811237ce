// Stand-in for the Google Mobile Ads API-level hook class between DiskSpaceInfo and
// DataNetworkChecker (the ads library is not served). It adds nothing to DiskSpaceInfo.
package app.device;

public class TelephonyInfoBase extends DiskSpaceInfo {
}
