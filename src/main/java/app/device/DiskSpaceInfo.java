/*
 * Overrides device queries with a fixed API level of 14 and with the free space of the data
 * partition in whole kilobytes.
 */
package app.device;

import android.annotation.TargetApi;
import android.os.Environment;
import android.os.StatFs;

@TargetApi(18)
public class DiskSpaceInfo extends DeviceInfoBase {
    @Override
    public final int getApiLevel() {
        return 14;
    }

    @Override
    public final long getAvailableSpaceKb() {
      StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
      // Integer division truncates, so 5000 available bytes yields 4.
      return stat.getAvailableBytes() / 1024;
    }
}
