package beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import beaconlog.BeaconLog;

import java.nio.charset.StandardCharsets;

/**
 * Advertises the user id over Bluetooth LE, as manufacturer data under the given code, until it
 * is told to stop.
 */
public class BeaconAdvertiser {
    public static class State {
        /**
         * Volatile because onStartFailure writes it without holding the advertise lock.
         */
        public volatile boolean advertising;
    }

    /**
     * One advertiser per process, so a stop reaches the same callback object that the start
     * registered.
     */
    private static final BeaconAdvertiser INSTANCE = new BeaconAdvertiser();

    public final State state = new State();

    private final AdvertiseCallback callback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            BeaconLog.print("Beacon Advertising started");
        }

        @Override
        public void onStartFailure(int errorCode) {
            // Cleared so a later stop skips stopAdvertising for an advertisement that never
            // started.
            state.advertising = false;
            BeaconLog.print("Beacon Advertising failed : " + errorCode);
        }
    };

    public static BeaconAdvertiser getInstance() {
        return INSTANCE;
    }

    /**
     * command is "start" (with the user id and the manufacturer code) or "stop".
     */
    public synchronized void advertise(Context context, String command, String userId, String code) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // The LE advertiser is only fetched while Bluetooth is on. Off or absent hardware logs and
        // returns.
        BluetoothLeAdvertiser advertiser = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            BeaconLog.print("Bluetooth LE advertising is not available");
            return;
        }
        // Any command other than "stop", including null, starts advertising.
        if ("stop".equals(command)) {
            // Stop does nothing when nothing is advertising.
            if (state.advertising) {
                advertiser.stopAdvertising(callback);
                state.advertising = false;
                BeaconLog.print("Beacon Advertising stopped");
            }
            return;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build();
        // code must be a decimal integer string, or parseInt throws before the flag changes. A
        // null userId is sent as the bytes of "null".
        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(Integer.parseInt(code), String.valueOf(userId).getBytes(StandardCharsets.UTF_8))
                .build();
        // Set before the start call so that onStartFailure, if it follows, leaves it false.
        state.advertising = true;
        advertiser.startAdvertising(settings, data, callback);
    }
}
