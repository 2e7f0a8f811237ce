package io.selvedex.sdk.config;

public class SdkVersion {

    /**
     * Compare SdkVersion
     * @param a Version a
     * @param b Version b
     * Return
     * 0 : if a == b
     * 1 : if a > b
     * -1 : if a < b
     * @throws Exception if a version does not consist of four parts
    **/

    public static int compareVersions(String a, String b) throws Exception {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        if (as.length != 4 || bs.length != 4) {
            throw (new Exception("Invalid SdkVersion!"));
        }

        for (int i = 0; i < as.length; ++i) {
            if (Integer.parseInt(as[i]) > Integer.parseInt(bs[i])) {
                return 1;
            } else if (Integer.parseInt(as[i]) < Integer.parseInt(bs[i])) {
                return -1;
            }
        }
        return 0;
    }
}
