package app.selvedex;

import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.registry.DataChangeListener;

public final class SdkCallbackA implements DataChangeListener {
    public final AbxController config;
    public final int kind;

    public SdkCallbackA(AbxController abxController, int i) {
        this.kind = i;
        this.config = abxController;
    }

    @Override // io.selvedex.sdk.registry.DataChangeListener
    public final void onChanged(DataUnit dataUnit, DataUnit dataUnit2) {
        // The kind picks the controller's handler: 0 the in-app fetch mode, 1 the SDK version,
        // and anything else the all-stop flag. Both data units are passed in order.
        switch (this.kind) {
            case 0:
                this.config.onFetchModeChanged(dataUnit, dataUnit2);
                return;
            case 1:
                this.config.onSdkVersionChanged(dataUnit, dataUnit2);
                return;
            default:
                this.config.onAllStopChanged(dataUnit, dataUnit2);
                return;
        }
    }
}
