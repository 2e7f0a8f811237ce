// Stand-in for the Google Mobile Ads process-wide service registry (the ads library is not
// served): one instance holding the settings store.
package services;

import app.device.SettingsStore;

public final class ServiceRegistry {
    public static final ServiceRegistry instance = new ServiceRegistry();

    public final Settings settings = new Settings();

    public static final class Settings {
        private final SettingsStore store = new SettingsStore();

        public SettingsStore getStore() {
            return store;
        }
    }
}
