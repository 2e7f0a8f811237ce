// Stand-in for the module type that ads.ModuleFactory creates (an ads library piece, not served).
package ads;

public interface Module {
}
