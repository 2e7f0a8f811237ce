/*
 * Contract for objects that register with a ListenerRegistry and expose a label.
 */
package callback;

public interface NamedListener {
    void register(ListenerRegistry registry);
    String getLabel();
}
