// Stand-in for the Google Mobile Ads process-wide service registry (the ads library is not
// served): one instance holding the ad utilities and the settings store.
package services;

import app.device.SettingsStore;

import com.google.android.gms.ads.internal.util.AdUtil;

public final class ServiceRegistry {
    public static final ServiceRegistry instance = new ServiceRegistry();

    public final AdUtil adUtil = new AdUtil();
    public final Settings settings = new Settings();

    public static final class Settings {
        private final SettingsStore store = new SettingsStore();

        public SettingsStore getStore() {
            return store;
        }
    }
}
