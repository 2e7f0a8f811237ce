package app.selvedex;

import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.domain.function.ThrowingSupplier;

/**
 * Returns whatever controller.getDataRegistry() gives on each get(); the result is not cached.
 */
public final class DataRegistrySupplier implements ThrowingSupplier {
    /**
     * Holds the controller rather than its registry, so a registry replaced later is the one
     * returned.
     */
    public final AbxController controller;
    public final int kind;

    public DataRegistrySupplier(AbxController abxController, int kind) {
        this.kind = kind;
        this.controller = abxController;
    }

    @Override // io.selvedex.sdk.domain.function.ThrowingSupplier
    public final Object get() {
        return this.controller.getDataRegistry();
    }
}
