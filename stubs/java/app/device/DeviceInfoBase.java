// Stand-in for the Google Mobile Ads API-level hook class between AdsWebHooks and DiskSpaceInfo
// (the ads library is not served). It adds nothing to AdsWebHooks.
package app.device;

public class DeviceInfoBase extends AdsWebHooks {
}
