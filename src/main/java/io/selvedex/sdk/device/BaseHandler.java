/*
 * Base class for handlers that share one DataRegistry. Subclasses implement start and handle, and
 * use the record helpers to store a value as a DataUnit holding its toString form, tagged with the
 * concrete subclass's class name.
 */
package io.selvedex.sdk.device;

import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.registry.DataRegistry;

public abstract class BaseHandler {
    public DataRegistry store;
    public BaseHandler(DataRegistry store){
        this.store=store;
    }
    public abstract void start();
    public abstract void handle(Job job);
    /**
     * A null value throws on toString before anything is stored.
     */
    public void recordBoolean(DataKey key, Boolean value, int priority, boolean permanent){
        DataUnit info=new DataUnit(key,value.toString(),priority,getClass().getName(),permanent);
        store.put(info);
    }
    /**
     * The third argument is the DataUnit's priority, as in recordBoolean.
     */
    public void recordInteger(DataKey key, Integer value, int priority, boolean permanent){
        DataUnit info=new DataUnit(key,value.toString(),priority,getClass().getName(),permanent);
        store.put(info);
    }
}
