package app.selvedex;

import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.registry.DataChangeListener;

/**
 * Forwards one data-unit change to an AbxController handler chosen once, at construction, by kind.
 */
public final class ControllerDataListener implements DataChangeListener {
    public final AbxController controller;
    public final int kind;

    /**
     * kind is stored without a check. Values other than 0 and 1 all reach onAllStopChanged.
     */
    public ControllerDataListener(AbxController abxController, int kind) {
        this.kind = kind;
        this.controller = abxController;
    }

    @Override // io.selvedex.sdk.registry.DataChangeListener
    public final void onChanged(DataUnit dataUnit, DataUnit dataUnit2) {
        // The kind picks the controller's handler: 0 the in-app fetch mode, 1 the SDK version,
        // and anything else the all-stop flag. Both data units are passed in order.
        switch (this.kind) {
            case 0:
                this.controller.onFetchModeChanged(dataUnit, dataUnit2);
                return;
            case 1:
                this.controller.onSdkVersionChanged(dataUnit, dataUnit2);
                return;
            default:
                this.controller.onAllStopChanged(dataUnit, dataUnit2);
                return;
        }
    }
}
