package component;

import android.content.Context;

import di.RestrictedContainer;

public final class ComponentFactory implements di.Factory {
    public static final ComponentFactory INSTANCE = new ComponentFactory();

    /**
     * The container must be a RestrictedContainer, or the cast fails.
     */
    @Override public final Object create(di.Container container) {
        RestrictedContainer restricted = (RestrictedContainer) container;
        return new HeartbeatClient(restricted.get(Context.class), restricted.getSet(HeartbeatListener.class));
    }
}
