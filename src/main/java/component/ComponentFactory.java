/*
 * Singleton Firebase component factory that builds a HeartbeatClient from the container's Context
 * and the set of all registered HeartbeatListener instances.
 */
package component;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;

public final class ComponentFactory implements com.google.firebase.components.ComponentFactory {
    public static final ComponentFactory INSTANCE = new ComponentFactory();

    @Override public final Object create(ComponentContainer container) {
        return new HeartbeatClient(container.get(Context.class), container.setOf(HeartbeatListener.class));
    }
}
