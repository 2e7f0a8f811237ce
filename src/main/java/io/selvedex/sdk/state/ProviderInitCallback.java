/*
 * Implements Job to write a debug log naming the runtime class of the kept BaseHandler when
 * onInitSuccess is called; the constructor keeps only that handler.
 */
package io.selvedex.sdk.state;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.device.BaseHandler;
import io.selvedex.sdk.device.Job;

import java.util.concurrent.atomic.AtomicBoolean;

public class ProviderInitCallback implements Job {
    public final BaseHandler provider;

    public ProviderInitCallback(InitializingState state, BaseHandler provider, AtomicBoolean initializingComplete) {
        this.provider = provider;
    }

    @Override
    public void onInitSuccess() {
        AbxLog.d("\ud504\ub85c\ubc14\uc774\ub354 \ucd08\uae30\ud654\uc5d0 \uc131\uacf5\ud588\uc2b5\ub2c8\ub2e4.-" + provider.getClass().getName(), true);
    }
}
