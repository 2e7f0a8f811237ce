/*
 * Turns SDK calls into commands that run on an executor against whichever SdkState is current, and
 * swaps that state as initialization, failure, pause, stop, GDPR forget or restart happen. Public
 * methods and registry listeners call submit, which wraps the command and its arguments in a
 * ControllerTask. Until INITIALIZE and the first ON_RESUME have been submitted, most commands wait
 * in pendingQueue and resumeQueue, then go out as INITIALIZE, ON_RESUME and the pending ones in
 * order. Each task's execute casts the arguments by position and calls the matching state method,
 * reading the state only when it runs. The restartProcessing and deleteProcessing flags stop a
 * second restart or delete while one is in flight, and disable installs a DisabledSdk and releases
 * the component's managers and listeners.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.selvedex.ControllerRunnable;

import io.selvedex.sdk.component.AbxComponent;
import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.config.SdkVersion;
import io.selvedex.sdk.connection.Stoppable;
import io.selvedex.sdk.connection.UploadScheduler;
import io.selvedex.sdk.connection.MessageLogger;
import io.selvedex.sdk.connection.ServiceRegistry;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.state.AbxSdkImpl;
import io.selvedex.sdk.state.DisabledSdk;
import io.selvedex.sdk.state.InitializingState;
import io.selvedex.sdk.state.SdkState;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.DomainEvent;
import io.selvedex.sdk.domain.model.DrState;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.exception.SdkRuntimeException;
import io.selvedex.sdk.helper.SelvedexUtils;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.sync.SyncTask;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AbxController implements IObserver {
    public io.selvedex.sdk.api.SdkApi serverApi;

    /**
     * Replaced through changeContext, which also updates the component's copy, or by a
     * CHANGE_ABX_CONTEXT task, which assigns only this field.
     */
    public SdkState state;

    public AbxComponent component;

    public DataRegistry registry;

    public ExecutorService executor;

    public MessageLogger logger;

    /**
     * Set to true in submit as soon as INITIALIZE is handed to the executor, not when
     * initialization succeeds, so the commands allowed to skip the queues may follow an initialize
     * that later fails.
     */
    public boolean initialized = false;

    /**
     * Set when a restart request goes out and cleared only in onRestartCompleted, so a second
     * RESTART_SDK arriving meanwhile returns without calling either of its callbacks.
     */
    public boolean restartProcessing = false;

    /**
     * Plays the same role for DELETE_USER_DATA_AND_STOP_SDK and is cleared in finishStop once the
     * delete result completes.
     */
    public boolean deleteProcessing = false;

    /**
     * Becomes true once the first queued ON_RESUME is submitted after INITIALIZE; from then on
     * submit sends every command straight to the executor, and nothing in this class sets it back
     * to false.
     */
    public boolean resumed = false;

    /**
     * Holds ON_RESUME tasks that arrive before INITIALIZE; the check at the end of submit releases
     * the head of this queue.
     */
    public Queue<ControllerTask> resumeQueue;

    /**
     * Holds every other command submitted before the first resume; it is drained in FIFO order
     * right after that resume task is submitted.
     */
    public Queue<ControllerTask> pendingQueue;

    public class ControllerTask implements Runnable {
        public Request request;

        public ControllerTask(Command command, Object... args) {
            request = new Request(command, args);
        }

        @Override
        public void run() {
            // Tasks go through ExecutorService.submit and the returned Future is ignored, so an
            // exception not caught here would leave no trace; this catch logs the command and
            // stack trace and drops only that command. When execute throws, its final
            // onCommandCompleted is not reached.
            try {
                if (request == null) {
                    // A task with no request only signals completion to the current state.
                    state.onCommandCompleted();
                } else {
                    try {
                        // An SdkRuntimeException from the state is logged as a warning with the
                        // command name instead of as an error.
                        execute(request);
                    } catch (SdkRuntimeException ex) {
                        AbxLog.w(request.command + "\n" +
                                String.format("초기화전에 호출되었습니다. 하지만 초기화 이후 안전하게 처리됩니다. 메시지 : %s", ex.toString()), true);
                    }
                }
            } catch (Exception e) {
                AbxLog.e(String.format("메시지를 처리하는 도중 에러가 발생했습니다. 해당 메시지는 무시합니다. 메시지 : %s, 에러내용 : %s", request.command.toString(), e.toString()), true);
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }

        /**
         * The current state is read when the task runs, not when it was submitted. A
         * CHANGE_ABX_CONTEXT or a disable that runs earlier changes where every later command
         * goes. onCommandCompleted is reached only through a break; the early returns in the GDPR,
         * restart and delete cases skip it.
         */
        public final void execute(Request r) {
            switch (r.command) {
                // The initialize result picks the next state: success passes its message to
                // applyState, which switches to AbxSdkImpl, and failure goes to handleFailure,
                // which disables the SDK with the error message.
                case INITIALIZE: {
                    state.initialize((Context) r.args[0], (String) r.args[1],
                                    (String) r.args[2])
                            .onSuccess(this::applyState)
                            .onFailure(this::handleFailure);

                    break;
                }
                case CHANGE_ABX_CONTEXT: {
                    // Unlike changeContext, this skips the same-class check and leaves the
                    // component's state field as it was.
                    state = (SdkState) r.args[0];
                    break;
                }
                case SAVE_USER_PROPERTY: {
                    state.saveUserProperty((DomainEvent) r.args[0]);
                    break;
                }
                case SAVE_USER_PROPERTY_WITHOUT_EVENT: {
                    state.saveUserPropertyWithoutEvent((DomainEvent) r.args[0]);
                    break;
                }
                case LOG_EVENT: {
                    state.logEvent((EventRecord) r.args[0]);
                    break;
                }
                case LOG_SAME_EVENT_WITH_PAGING: {
                    state.logSameEventWithPaging((String) r.args[0], (List) r.args[1]);
                    break;
                }
                case FLUSH_ALL_EVENTS: {
                    state.flushAllEvents((Completion) r.args[0]);
                    break;
                }
                case DEEPLINK: {
                    state.deeplink((Activity) r.args[0]);
                    break;
                }
                case ON_RESUME: {
                    state.onResume((Activity) r.args[0]);
                    break;
                }
                case ON_PAUSE: {
                    state.onPause();
                    break;
                }
                case DEEPLINK_WITH_INTENT: {
                    state.deeplinkWithIntent((Intent) r.args[0]);
                    break;
                }
                case GDPR_FORGET_ME: {
                    // handleGdprForget gets a no-op callback here. When it returns true and the
                    // registry already records the forget as synced with the server, the command
                    // ends without sending again; otherwise the forget request is sent and the SDK
                    // is disabled.
                    if (SelvedexUtils.handleGdprForget(registry, () -> {
                    })) {
                        AbxLog.i("Set GDPR Sync set:: " + SelvedexUtils.isGdprForgetServerSynced(registry), true);
                        if (SelvedexUtils.isGdprForgetServerSynced(registry)) {
                            AbxLog.i("Set GDPR is already set the 'true'", true);
                            return;
                        }
                    }
                    serverApi.sendGdprForgetMe();
                    disable("GDPR FORGET ME");
                    break;
                }
                case GET_ACTION_HISTORY: {
                    state.getActionHistory((Integer) r.args[0], (Integer) r.args[1], (List) r.args[2],
                            (Completion) r.args[3]);
                    break;
                }
                case FETCH_IN_APP_MESSAGE: {
                    state.fetchInAppMessage((Completion) r.args[0]);
                    break;
                }
                case OPEN_IN_APP_MESSAGE: {
                    state.openInAppMessage((String) r.args[0], (Completion) r.args[1]);
                    break;
                }
                case GET_ALL_IN_APP_MESSAGE: {
                    state.getAllInAppMessage((Completion) r.args[0]);
                    break;
                }
                case FETCH_ACTION_HISTORY_FROM_SERVER: {
                    state.fetchActionHistoryFromServer((String) r.args[0], (ActionHistoryIdType) r.args[1],
                            (List) r.args[2], (Completion) r.args[3]);
                    break;
                }
                case GET_ALL_ACTION_HISTORY: {
                    state.getAllActionHistory((List) r.args[0], (Completion) r.args[1]);
                    break;
                }
                case PUT_DATA_REGISTRY: {
                    state.putDataRegistry((DataUnit) r.args[0]);
                    break;
                }

                case DELETE_ALL_ACTION_HISTORY: {
                    state.deleteAllActionHistory((String) r.args[0], (ActionHistoryIdType) r.args[1],
                            ((Completion) r.args[2]));
                    break;
                }

                case DELETE_ACTION_HISTORY: {
                    state.deleteActionHistory((String) r.args[0], (String) r.args[1], (Long) r.args[2],
                            ((Completion) r.args[3]));
                    break;
                }
                case RUN_IN_BACKGROUND_IN_ORDER: {
                    ((Runnable) r.args[0]).run();
                    break;
                }
                case CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB: {
                    state.clearAllActionHistoryInLocalDB();
                    break;
                }
                case CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB: {
                    state.clearSyncedActionHistoryInLocalDB((Completion) r.args[0]);
                    break;
                }
                case RUN_IN_BACKGROUND_WITHOUT_ORDER: {
                    ((Runnable) r.args[0]).run();
                    break;
                }
                case DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS: {
                    state.deleteAllInAppMessageDBContents();
                    break;
                }
                case INSERT_PUSH_DATA: {
                    state.insertPushData((String) r.args[0]);
                    break;
                }
                case RESTART_SDK: {
                    String appKey = (String) r.args[0];
                    Runnable success = (Runnable) r.args[1];
                    Runnable failure = (Runnable) r.args[2];

                    // Both checks must pass: the SDK is neither paused nor stopped, and
                    // handleGdprForget returns false. Because && short-circuits, handleGdprForget
                    // and its gdprForget callback are not reached at all while the SDK is paused
                    // or stopped.
                    if (!SelvedexUtils.isPausedOrStopped(registry) &&
                            !SelvedexUtils.handleGdprForget(registry, () -> gdprForget())) {

                        SelvedexUtils.logSdkStoppedState(registry);
                        // A restart already recorded as synced reports success without calling the
                        // server again.
                        if (SelvedexUtils.getDrState(registry) == DrState.INIT_RESTART_SYNCED) {
                            AbxLog.d("Restart already synced!", true);
                            if (success != null) {
                                success.run();
                            }
                            return;
                        }

                        if (restartProcessing) {
                            AbxLog.d("InitRestart API is already processing!", true);
                            return;
                        }

                        // Set before restartSDK is called so that an overlapping request finds it;
                        // onComplete hands the controller to onRestartCompleted, which clears it.
                        restartProcessing = true;

                        Result<Empty> startResult = state.restartSDK(appKey);
                        startResult.onSuccess(empty -> {
                                    if (success != null) {
                                        success.run();
                                    }
                                })
                                .onFailure(throwable -> {
                                    if (failure != null) {
                                        failure.run();
                                    }
                                })
                                .onComplete(() -> onRestartCompleted(AbxController.this));
                    } else {
                        // When paused, stopped or held by the GDPR check, the failure callback is
                        // the only result and nothing is sent.
                        if (failure != null) {
                            failure.run();
                        }
                        AbxLog.d("restartSDK is failed due to (gdpr || pause || stop)", false);
                        return;
                    }
                    break;
                }
                case DELETE_USER_DATA_AND_STOP_SDK: {
                    String appKey = (String) r.args[0];
                    Runnable success = (Runnable) r.args[1];
                    Runnable failure = (Runnable) r.args[2];

                    if (!SelvedexUtils.isPausedOrStopped(registry) &&
                            !SelvedexUtils.handleGdprForget(registry, new ControllerRunnable(AbxController.this, 1))) {

                        SelvedexUtils.logSdkStoppedState(registry);
                        // A delete already recorded as synced reports success at once without
                        // another request.
                        if (SelvedexUtils.getDrState(registry) == DrState.DELETE_SYNCED) {
                            AbxLog.d("Delete user data already synced!", true);
                            if (success != null) {
                                success.run();
                            }
                            return;
                        }

                        if (deleteProcessing) {
                            AbxLog.d("Delete API is already processing!", true);
                            return;
                        }

                        // finishStop clears this flag and disables the SDK once the delete result
                        // completes, so a finished delete leaves a DisabledSdk as the state.
                        deleteProcessing = true;
                        Result<Empty> deleteResult = state.deleteUserDataAndStopSDK(appKey);
                        deleteResult.onSuccess(empty -> {
                                    if (success != null) {
                                        success.run();
                                    }
                                })
                                .onFailure(throwable -> {
                                    if (failure != null) {
                                        failure.run();
                                    }
                                })
                                .onComplete(this::finishStop);
                    } else {
                        if (failure != null) {
                            failure.run();
                        }
                        AbxLog.d("deleteUserDataAndStopSDK is failed due to (gdpr || pause || stop)", false);
                        return;
                    }
                    break;
                }
                default:
                    // Every Command constant has a case above, so this is reached only by a
                    // constant added without one; the exception is caught and logged in run and
                    // that task is dropped.
                    throw new IllegalStateException("Unexpected value: " + r.command);
            }
            state.onCommandCompleted();
        }

        /**
         * This always clears the restart flag first. It re-initializes only when the current state
         * is a DisabledSdk; otherwise the restart leaves the running state unchanged.
         */
        public static void onRestartCompleted(AbxController controller) {
            controller.restartProcessing = false;
            // These fields are still null before the controller is set up; the restart flag was
            // already cleared above, so a later restart is not blocked.
            if (controller.state == null || controller.component == null || controller.registry == null) {
                AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);
                return;
            }

            if (!(controller.state instanceof DisabledSdk)) {
                return;
            }
            // changeContext ignores a new state of the same class. Switching to InitializingState
            // here makes the later switch to AbxSdkImpl in applyState a real change.
            controller.changeContext(new InitializingState(controller.component, controller.serverApi));
            // If getContext throws, context stays null and initialize is still submitted with it.
            Context context = null;
            try {
                context = ((AbxComponentImpl) controller.component).getContext();
            } catch (AbxComponent.ComponentCreationException e) {
                AbxLog.d(Arrays.toString(e.getStackTrace()), true);
            }

            // The app key and secret key are read back from the registry, so a restart reuses the
            // stored values, with null as the default.
            controller.initialize(context, controller.registry.getString(DataKey.STRING_APPKEY, null),
                    controller.registry.getString(DataKey.STRING_SECRETKEY, null));
            // Clears the stopped flag, then submits ON_RESUME with no activity after the
            // INITIALIZE task, so the restarted state is resumed as on a normal start.
            ConfigState.Holder.INSTANCE.stopped.getAndSet(false);
            controller.onResume(null);
        }

        /**
         * Runs when INITIALIZE succeeds; changeContext ignores the switch when an AbxSdkImpl is
         * already current.
         */
        public void applyState(String message) {
            changeContext(new AbxSdkImpl(component, serverApi));
            AbxLog.d(message, true);
        }

        /**
         * disable receives getMessage(), which can be null, as the DisabledSdk message.
         */
        public void handleFailure(Throwable e) {
            disable(e.getMessage());
            AbxLog.w(e.getMessage(), true);
        }

        private void finishStop() {
            deleteProcessing = false;
            disable("SDK STOPPED");
        }
    }

    /**
     * args keep the caller's positional order and execute casts each index to a fixed type per
     * command, so a wrong type or too few arguments throws inside run and that command is logged
     * and dropped.
     */
    public static class Request {
        public Command command;
        public Object[] args;

        public Request(Command command, Object... args) {
            this.command = command;
            this.args = args;
        }
    }

    /**
     * Each constant has one case in execute, which fixes the order and types of its arguments.
     */
    public enum Command {
        CHANGE_ABX_CONTEXT,
        INITIALIZE,
        SAVE_USER_PROPERTY,
        SAVE_USER_PROPERTY_WITHOUT_EVENT,
        LOG_EVENT,
        LOG_SAME_EVENT_WITH_PAGING,
        FLUSH_ALL_EVENTS,
        ON_RESUME,
        ON_PAUSE,
        DEEPLINK,
        DEEPLINK_WITH_INTENT,
        GDPR_FORGET_ME,
        PUT_DATA_REGISTRY,
        RUN_IN_BACKGROUND_IN_ORDER,
        RUN_IN_BACKGROUND_WITHOUT_ORDER,
        DELETE_USER_DATA_AND_STOP_SDK,
        RESTART_SDK,
        FETCH_ACTION_HISTORY_FROM_SERVER,
        INSERT_PUSH_DATA,
        GET_ACTION_HISTORY,
        GET_ALL_ACTION_HISTORY,
        DELETE_ACTION_HISTORY,
        DELETE_ALL_ACTION_HISTORY,
        CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB,
        CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB,
        FETCH_IN_APP_MESSAGE,
        GET_ALL_IN_APP_MESSAGE,
        OPEN_IN_APP_MESSAGE,
        DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS,
    }

    /**
     * Goes through submit like other calls, so before the first resume the request waits in
     * pendingQueue.
     */
    public void gdprForget() {
        submit(Command.GDPR_FORGET_ME);
    }

    /**
     * The resumed flag in ConfigState and attachActivity take effect at once on the calling
     * thread, while the state's onResume runs later on the executor, or later still if submit
     * queues it.
     */
    public void onResume(Activity activity) {
        ConfigState.Holder.INSTANCE.resumed.getAndSet(true);
        submit(Command.ON_RESUME, activity);
        if (serverApi != null) {
            serverApi.attachActivity(activity);
        }
    }

    /**
     * Before the first resume, INITIALIZE is sent to the executor at once and marks the controller
     * initialized, which releases any ON_RESUME already queued.
     */
    public void initialize(Context context, String appKey, String secretKey) {
        submit(Command.INITIALIZE, context, appKey, secretKey);
    }

    /**
     * Replacement is decided by class, not by instance. For example, calling disable again while a
     * DisabledSdk is active keeps the first DisabledSdk and its message. The component's state is
     * kept in step so both point at the same implementation.
     */
    public void changeContext(SdkState state) {
        // Before setup these fields are null and the change is dropped with a log.
        if (this.state == null || this.component == null) {
            AbxLog.d("controller.changeABXContext is called before controller.startcontroller", true);
            return;
        }

        if (this.state.getClass() == state.getClass()) {
            AbxLog.d("Same ABXContext! : " + this.state.getClass().getName() + ", Cannot change ABXContext!", true);
            return;
        }

        // The cast assumes the component is an AbxComponentImpl; any other implementation throws
        // ClassCastException here.
        this.state = state;
        ((AbxComponentImpl) component).state = state;
    }

    /**
     * Routing is checked in this order: queue-skipping commands once initialized, then everything
     * once resumed, then the startup queues. For example, submitting LOG_EVENT, ON_RESUME, then
     * INITIALIZE puts LOG_EVENT in pendingQueue and ON_RESUME in resumeQueue, then sends
     * INITIALIZE and releases the other two, so the executor gets INITIALIZE, ON_RESUME,
     * LOG_EVENT.
     */
    public final void submit(Command command, Object... args) {
        // Commands arriving before the executor and queues exist are not kept; they are logged and
        // lost.
        if (executor == null || pendingQueue == null || resumeQueue == null) {
            AbxLog.d("controller.submit is called before controller.startcontroller", true);
            return;
        }

        // A shut-down executor is replaced by a new single-thread one so later commands still run.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        // Once initialized, these commands bypass the queues
        if (initialized && command == Command.RUN_IN_BACKGROUND_WITHOUT_ORDER) {
            // These skip pendingQueue even while it still holds earlier commands, so they can run
            // ahead of them.
            executor.submit(new ControllerTask(command, args));
            return;
        }

        if (initialized && command == Command.RESTART_SDK) {
            executor.submit(new ControllerTask(command, args));
            return;
        }

        if (initialized && command == Command.DELETE_USER_DATA_AND_STOP_SDK) {
            executor.submit(new ControllerTask(command, args));
            return;
        }

        if (initialized && command == Command.INSERT_PUSH_DATA) {
            executor.submit(new ControllerTask(command, args));
            return;
        }

        // After the first resume no queue is used, and commands run in the order they reach the
        // executor.
        if (resumed) {
            executor.submit(new ControllerTask(command, args));
            return;
        }

        // Until INITIALIZE and the first ON_RESUME have run, other commands wait in the queues
        if (command == Command.INITIALIZE) {
            executor.submit(new ControllerTask(command, args));
            initialized = true;
        } else if (command == Command.ON_RESUME) {
            resumeQueue.offer(new ControllerTask(command, args));
        } else {
            pendingQueue.offer(new ControllerTask(command, args));
        }

        // Reached from both the INITIALIZE call and the ON_RESUME call, so the resume is released
        // by whichever of the two arrives second.
        if (initialized && !resumeQueue.isEmpty() && !resumed) {
            executor.submit(resumeQueue.poll());
            resumed = true;
        }

        // flush all pending queue
        if (resumed) {
            while (!pendingQueue.isEmpty()) {
                executor.submit(pendingQueue.poll());
            }
        }
    }

    public void putData(DataUnit u) {
        submit(Command.PUT_DATA_REGISTRY, u);
    }

    public void logEvent(EventRecord e) {
        submit(Command.LOG_EVENT, e);
    }

    /**
     * The DisabledSdk replaces only a state of another class, but the listener stops and manager
     * clearing below run on every call.
     */
    public void disable(String message) {
        if (component == null || serverApi == null) {
            AbxLog.d("controller.disableSDK is called before controller.startcontroller", true);
            return;
        }

        changeContext(new DisabledSdk(message, serverApi));
        AbxComponentImpl componentImpl = (AbxComponentImpl) component;
        // Release the registered listeners and the cached component instances
        for (Stoppable listener : ServiceRegistry.getInstance().listeners) {
            if (listener != null) {
                listener.stop();
            }
        }
        componentImpl.eventManager = null;
        componentImpl.sessionManager = null;
        componentImpl.userPropertyManager = null;
        componentImpl.deviceInfoManager = null;
        componentImpl.dailyFirstOpenGenerator = null;
        componentImpl.deeplinkManager = null;
        UploadScheduler.getInstance().observers.clear();
    }

    /**
     * Runs on the calling thread without going through submit, and does nothing before serverApi
     * is set.
     */
    public void triggerInAppMessage(String group, String eventName) {
        if (serverApi != null) {
            // The event is passed as one "group:name" string. For example, group "custom" and
            // name "welcome" become "custom:welcome".
            serverApi.triggerInAppMessage(group + ":" + eventName);
        }
    }

    /**
     * JVM class initialization creates INSTANCE once, on the first access to Holder.
     */
    public static class Holder {
        public static final AbxController INSTANCE = new AbxController();
    }

    public DataRegistry getDataRegistry() {
        return registry;
    }

    /**
     * registry must already be set, since there is no null check here. Pause and all-stop values
     * can disable the SDK, the four ID keys persist the registry, and version or fetch-mode
     * changes reset in-app message data.
     */
    public final void registerObservers() {
        registry.notifyOnChange = true;

        registry.addListener(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, this::onPauseChanged);
        registry.addListener(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, this::onAllStopChanged);

        List<DataKey> idObserveKeys = Arrays.asList(
                DataKey.STRING_LAST_FIRSTOPEN_ID,
                DataKey.STRING_LAST_DEEPLINK_ID,
                DataKey.STRING_LAST_OPEN_ID,
                DataKey.STRING_DFN_ID
        );
        for (DataKey key : idObserveKeys) {
            registry.addListener(key, this::onGdprChanged);
        }

        registry.addListener(DataKey.STRING_SDK_VERSION, this::onSdkVersionChanged);

        registry.addListener(DataKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, this::onFetchModeChanged);
    }

    /**
     * Only a value of exactly 1 acts, running the sync task and then disabling; any other value
     * leaves the state alone, and a unit that is not a long throws DataTypeException, which is
     * logged.
     */
    public void onPauseChanged(DataUnit prev, DataUnit next) {
        try {
            if (next.getLong() == 1L) {
                SyncTask sync = new SyncTask(serverApi);
                sync.execute();
                disable("Selvedex Pause");
            }
        } catch (DataUnit.DataTypeException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * As with pause, only 1 disables, but without running the sync task first.
     */
    public void onAllStopChanged(DataUnit prev, DataUnit next) {
        try {
            if (next.getLong() == 1L) {
                disable("Selvedex All Stop");
            }
        } catch (DataUnit.DataTypeException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    @Override
    public void update(Object o) {
        // The cast assumes an EventRecord; any other object throws ClassCastException back to the
        // notifier.
        EventRecord eventData = (EventRecord) o;
        submit(Command.LOG_EVENT, eventData);
    }

    /**
     * A change to any of the four ID keys registered above persists the registry right away.
     */
    public void onGdprChanged(DataUnit prev, DataUnit next) {
        registry.save();
    }

    public void onSdkVersionChanged(DataUnit prev, DataUnit next) {
        // A null prev means no earlier version was stored, so nothing is reset.
        if (prev == null) {
            return;
        }

        try {
            final String prevDataValue = prev.getString();

            if (SdkVersion.compareVersions(prevDataValue, "2.3.0.0") >= 0) {
                return;
            }

            AbxLog.d("SDKVersion changed, oldValue : " + prev.getString() + ", newValue : " + next.getString(), true);

            registry.put(new DataUnit(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, Integer.valueOf(0),
                    5, AbxController.class.getName(), true));

            registry.put(new DataUnit(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, null,
                    5, AbxController.class.getName(), true));
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    public void onFetchModeChanged(DataUnit prev, DataUnit next) {
        // A null prev means there is no earlier mode to compare with.
        if (prev == null) {
            return;
        }

        try {
            final int prevFetchMode = prev.getInt();
            final int currentFetchMode = next.getInt();

            // Modes are compared after mapping through fromInteger, not as raw ints, so two
            // integers that map to the same mode do not trigger deletion.
            final DfnInAppMessageFetchMode prevDfnInAppMsgFetchMode = DfnInAppMessageFetchMode.fromInteger(prevFetchMode);
            final DfnInAppMessageFetchMode curDfnInAppMsgFetchMode = DfnInAppMessageFetchMode.fromInteger(currentFetchMode);

            if (prevDfnInAppMsgFetchMode != curDfnInAppMsgFetchMode) {
                // The deletion is submitted as a command, so it runs on the executor in order with
                // other commands rather than on the listener's thread.
                submit(Command.DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);
            }
        } catch (DataUnit.DataTypeException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
}
