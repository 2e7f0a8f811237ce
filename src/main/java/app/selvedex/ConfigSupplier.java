package app.selvedex;

import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.domain.function.ThrowingSupplier;

/**
 * Returns whatever config.getDataRegistry() gives on each call to get(). The result is not cached.
 */
public final class ConfigSupplier implements ThrowingSupplier {
    public final AbxController config;
    public final int kind;

    public ConfigSupplier(AbxController abxController, int i) {
        this.kind = i;
        this.config = abxController;
    }

    @Override // io.selvedex.sdk.domain.function.ThrowingSupplier
    public final Object get() {
        return this.config.getDataRegistry();
    }
}
