// Stand-in for the default module that app.device.ModuleProvider supplies (an ads library piece,
// not served).
package ads;

public class DefaultModule implements Module {
}
