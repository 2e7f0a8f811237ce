package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.connection.ConsoleLogger;
import io.selvedex.sdk.connection.MessageLogger;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.storage.SharedPrefsStore;

/**
 * The SDK's parts for one context. The DataRegistry is made once, over the SDK's
 * SharedPreferences, and loads what was saved there.
 */
public class AbxComponentImpl implements AbxComponent {
    public Context context;
    public DataRegistry dataRegistry;
    public MessageLogger logger;

    @Override
    public Context getContext() throws ComponentCreationException {
        if (context == null) {
            throw new ComponentCreationException("context is not set");
        }
        return context;
    }

    @Override
    public synchronized DataRegistry getDataRegistry() throws ComponentCreationException {
        if (dataRegistry == null) {
            dataRegistry = new DataRegistry(new SharedPrefsStore(getContext()), getLogger());
        }
        return dataRegistry;
    }

    public synchronized MessageLogger getLogger() {
        if (logger == null) {
            logger = new ConsoleLogger();
        }
        return logger;
    }
}
