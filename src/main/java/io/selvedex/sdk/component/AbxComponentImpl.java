package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.connection.AbxDatabaseHelper;
import io.selvedex.sdk.connection.ConsoleLogger;
import io.selvedex.sdk.connection.DeeplinkValidator;
import io.selvedex.sdk.connection.EventBuffer;
import io.selvedex.sdk.connection.EventPackageQueue;
import io.selvedex.sdk.connection.EventSampler;
import io.selvedex.sdk.connection.EventSender;
import io.selvedex.sdk.connection.MessageLogger;
import io.selvedex.sdk.connection.UserPropertyStore;
import io.selvedex.sdk.connection.UserPropertyUpdater;
import io.selvedex.sdk.device.BaseHandler;
import io.selvedex.sdk.device.DynamicInfoCollector;
import io.selvedex.sdk.device.ReservedEvents;
import io.selvedex.sdk.device.StaticInfoCollector;
import io.selvedex.sdk.domain.function.ThrowingSupplier;
import io.selvedex.sdk.launch.DailyFirstOpenGenerator;
import io.selvedex.sdk.launch.DeeplinkHandler;
import io.selvedex.sdk.launch.DeferredDeeplinkParams;
import io.selvedex.sdk.launch.LaunchStateProvider;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.registry.RepositoryImpl;
import io.selvedex.sdk.storage.SharedPrefsStore;

/**
 * The SDK's parts for one context. The DataRegistry is made once, over the SDK's
 * SharedPreferences, and loads what was saved there. The controller drops the cached managers
 * when it disables the SDK, so a restart builds fresh ones.
 */
public class AbxComponentImpl implements AbxComponent {
    /**
     * The V1 SDK's database, read once to migrate its data and then emptied.
     */
    public static final String LEGACY_DATABASE_NAME = "abrix.v1.sql";

    public Context context;
    public io.selvedex.sdk.state.SdkState state;
    public io.selvedex.sdk.api.SdkApi serverApi;
    public LaunchStateProvider sessionManager;
    public DailyFirstOpenGenerator dailyFirstOpenGenerator;
    public DeeplinkHandler deeplinkManager;
    public final ThrowingSupplier<UserPropertyStore, ComponentCreationException> sessionProvider = this::getUserPropertyStore;
    public final ThrowingSupplier<StaticInfoCollector, ComponentCreationException> staticInfoProvider = this::getStaticInfoCollector;
    public final ThrowingSupplier<LaunchStateProvider, ComponentCreationException> launchStateProvider = this::getLaunchStateProvider;
    public final ThrowingSupplier<DeeplinkHandler, ComponentCreationException> deeplinkHandler = this::getDeeplinkHandler;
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
            eventManager = new EventBuffer(new EventPackageQueue(sender, getDataRegistry()), new ReservedEvents());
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

    /**
     * The parts INITIALIZE reads are made here, ahead of it; a part that cannot be made yet is
     * logged and made on first use.
     */
    public void prepare() {
        try {
            getDataRegistry();
            getStaticInfoCollector();
            getHandlers();
        } catch (ComponentCreationException e) {
            getLogger().logError(e.toString());
        }
    }

    public BaseHandler getHandlers() throws ComponentCreationException {
        return getDynamicInfoCollector();
    }

    public synchronized io.selvedex.sdk.api.SdkApi getServerApi() throws ComponentCreationException {
        if (serverApi == null) {
            getDataRegistry();
            serverApi = new RepositoryImpl(this);
        }
        return serverApi;
    }

    @Override
    public synchronized DailyFirstOpenGenerator getDailyFirstOpenGenerator() throws ComponentCreationException {
        if (dailyFirstOpenGenerator == null) {
            dailyFirstOpenGenerator = new DailyFirstOpenGenerator(getDataRegistry(), getServerApi());
        }
        return dailyFirstOpenGenerator;
    }

    @Override
    public synchronized LaunchStateProvider getLaunchStateProvider() throws ComponentCreationException {
        if (sessionManager == null) {
            UserPropertyUpdater updater = new UserPropertyUpdater(getDataRegistry(), getUserPropertyStore(),
                    new AbxDatabaseHelper(getContext(), LEGACY_DATABASE_NAME, null, 1), getEventBuffer().packageQueue);
            sessionManager = new LaunchStateProvider(new DeferredDeeplinkParams(getDataRegistry(), getContext()),
                    updater, getDeeplinkHandler().deeplinkFilter);
        }
        return sessionManager;
    }

    @Override
    public synchronized DeeplinkHandler getDeeplinkHandler() throws ComponentCreationException {
        if (deeplinkManager == null) {
            deeplinkManager = new DeeplinkHandler(getDataRegistry(), new DeeplinkValidator(getDataRegistry()));
        }
        return deeplinkManager;
    }
}
