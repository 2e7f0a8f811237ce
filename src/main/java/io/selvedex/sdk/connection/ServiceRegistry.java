/*
 * Keeps a process-wide list of Stoppable components: each registers itself on construction, and
 * stop() calls them in registration order, skipping null entries. The holder class defers creating
 * INSTANCE until getInstance first loads it.
 */
package io.selvedex.sdk.connection;

import java.util.ArrayList;
import java.util.List;

public class ServiceRegistry implements Stoppable {

    public static class SingletonHolder {

        public static final ServiceRegistry INSTANCE = new ServiceRegistry();
    }

    public static ServiceRegistry getInstance(){
        return ServiceRegistry.SingletonHolder.INSTANCE;
    }

    public List<Stoppable> listeners;

    public ServiceRegistry(){
        listeners = new ArrayList<>();
    }

    @Override
    public void stop() {
        for(Stoppable listener: listeners){
            if(listener != null)
                listener.stop();
        }
    }

    public void register(Stoppable listener){
        listeners.add(listener);
    }
}
