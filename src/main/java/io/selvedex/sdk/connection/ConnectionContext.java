/*
 * Pairs a DataRegistry with a ConnectionListener in one holder; the listener interface declares no
 * methods, so any object can implement it.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.registry.DataRegistry;

public class ConnectionContext {
    public DataRegistry config;
    public ConnectionListener listener;
    
    public ConnectionContext(DataRegistry config, ConnectionListener listener) {
        this.config = config;
        this.listener = listener;
    } 
    
    public interface ConnectionListener {

    }
}
