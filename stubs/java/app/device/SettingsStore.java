// Stand-in for the Google Mobile Ads settings store (the ads library is not served): the readable
// name of the obfuscated util.f_2. Keeps the recorded display cutout in memory.
package app.device;

public class SettingsStore {
    private volatile String displayCutout;

    /** The recorded display cutout, or null while none has been recorded. */
    public String getDisplayCutout() {
        return displayCutout;
    }

    public void setDisplayCutout(String cutout) {
        displayCutout = cutout;
    }
}
