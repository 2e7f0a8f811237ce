/*
 * Module factory that returns one new DefaultModule in a fresh array on each call and ignores its
 * constructor argument. It also checks whether the caller runs on the main looper's thread.
 */
package app.device;

import android.os.Looper;

import ads.DefaultModule;
import ads.Module;
import ads.ModuleFactory;

public final class ModuleProvider implements ModuleFactory {
    public ModuleProvider(int type) {
    }

    @Override
    public final Module[] createModules() {
        return new Module[]{new DefaultModule()};
    }

    public static final boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }


}
