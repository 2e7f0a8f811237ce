package app.selvedex;

import io.selvedex.sdk.connection.EventSampler;
import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.registry.DataChangeListener;

/**
 * Kinds 0 and 1 call AbxController's pause and GDPR handlers. Kind 2 calls the EventSampler's
 * sampling handler.
 */
public final class ControllerOrSamplerDataListener implements DataChangeListener {
    public final int kind;
    public final Object target;

    /**
     * Only 0 or 1 may be passed here. Any other kind reaches the default branch, which casts
     * target to EventSampler and throws ClassCastException.
     */
    public ControllerOrSamplerDataListener(AbxController abxController, int kind) {
        this.kind = kind;
        this.target = abxController;
    }

    /**
     * Kind is fixed to 2 so that calls always take the EventSampler branch.
     */
    public ControllerOrSamplerDataListener(EventSampler eventSampler) {
        this.kind = 2;
        this.target = eventSampler;
    }

    @Override // io.selvedex.sdk.registry.DataChangeListener
    public final void onChanged(DataUnit dataUnit, DataUnit dataUnit2) {
        // Each cast depends on kind matching the target type that the chosen constructor stored.
        switch (this.kind) {
            case 0:
                ((AbxController) this.target).onPauseChanged(dataUnit, dataUnit2);
                return;
            case 1:
                ((AbxController) this.target).onGdprChanged(dataUnit, dataUnit2);
                return;
            default:
                ((EventSampler) this.target).onSamplingDataChanged(dataUnit, dataUnit2);
                return;
        }
    }
}
