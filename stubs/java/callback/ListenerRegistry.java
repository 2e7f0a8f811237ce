// Stand-in for the registry that callback.NamedListener registers with (origin not identified; not
// served).
package callback;

public class ListenerRegistry {
}
