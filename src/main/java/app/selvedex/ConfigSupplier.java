package app.selvedex;

import io.selvedex.sdk.configuration.a_2;
import io.selvedex.sdk.domain.function.b_2;

/**
 * Returns whatever config.b() gives on each call to a(). The result is not cached.
 */
public final class ConfigSupplier implements b_2 {
    public final a_2 config;
    public final int kind;

    public ConfigSupplier(a_2 abxController, int i) {
        this.kind = i;
        this.config = abxController;
    }

    @Override // io.selvedex.sdk.domain.function.b_2
    public final Object a() {
        return this.config.b();
    }
}
