// Stand-in for the module factory interface that app.device.ModuleProvider implements (an ads
// library piece, not served).
package ads;

public interface ModuleFactory {
    Module[] createModules();
}
