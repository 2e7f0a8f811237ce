package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.connection.ConsoleLogger;
import io.selvedex.sdk.connection.EventBuffer;
import io.selvedex.sdk.connection.EventListener;
import io.selvedex.sdk.connection.EventSampler;
import io.selvedex.sdk.connection.EventSender;
import io.selvedex.sdk.connection.MessageLogger;
import io.selvedex.sdk.connection.UserPropertyStore;
import io.selvedex.sdk.device.DynamicInfoCollector;
import io.selvedex.sdk.device.ReservedEvents;
import io.selvedex.sdk.device.StaticInfoCollector;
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
    public EventBuffer eventManager;
    public EventSampler eventFilter;
    public UserPropertyStore userPropertyManager;
    public DynamicInfoCollector deviceInfoManager;
    public StaticInfoCollector staticInfoCollector;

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

    /**
     * Events go from this buffer through the package queue to the bulk upload.
     */
    @Override
    public synchronized EventBuffer getEventBuffer() throws ComponentCreationException {
        if (eventManager == null) {
            EventSender sender = new EventSender(getDataRegistry(), getContext(), getDynamicInfoCollector());
            eventManager = new EventBuffer(new EventListener(sender, getDataRegistry()), new ReservedEvents());
        }
        return eventManager;
    }

    @Override
    public synchronized EventSampler getEventFilter() throws ComponentCreationException {
        if (eventFilter == null) {
            eventFilter = new EventSampler(getDataRegistry());
        }
        return eventFilter;
    }

    @Override
    public synchronized UserPropertyStore getUserPropertyStore() throws ComponentCreationException {
        if (userPropertyManager == null) {
            userPropertyManager = new UserPropertyStore(new SharedPrefsStore(getContext()), getLogger(), getDataRegistry());
        }
        return userPropertyManager;
    }

    public synchronized DynamicInfoCollector getDynamicInfoCollector() throws ComponentCreationException {
        if (deviceInfoManager == null) {
            deviceInfoManager = new DynamicInfoCollector(getDataRegistry(), getContext());
        }
        return deviceInfoManager;
    }

    public synchronized StaticInfoCollector getStaticInfoCollector() throws ComponentCreationException {
        if (staticInfoCollector == null) {
            staticInfoCollector = new StaticInfoCollector(getDataRegistry(), getContext());
        }
        return staticInfoCollector;
    }
}
