/*
 * Container factory that builds a LibraryVersionProvider from every VersionInfo registered in the
 * container plus the one process-wide ComponentHolder, which it creates on first use.
 */
package app.version;

import java.util.Set;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class LibraryVersionRegistrar implements ComponentFactory {
    /**
     * Has no fields, so one shared instance serves every registration.
     */
    public static final LibraryVersionRegistrar INSTANCE = new LibraryVersionRegistrar();

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        Set set = componentContainer.setOf(VersionInfo.class);
        // Lazily creates the shared holder with double-checked locking
        ComponentHolder holder = ComponentHolder.instance;
        if (holder == null) {
            synchronized (ComponentHolder.class) {
                // Read again under the lock so that two threads that both saw null do not each
                // create a holder.
                holder = ComponentHolder.instance;
                if (holder == null) {
                    holder = new ComponentHolder();
                    ComponentHolder.instance = holder;
                }
            }
        }
        return new LibraryVersionProvider(set, holder);
    }
}
