/*
 * Serves as the SDK state for the active phase, forwarding most public calls to the SdkApi while
 * lifecycle callbacks drive the launch and session components. The constructor adds this instance
 * as an observer of the daily-first-open generator, launch state provider and deeplink handler.
 * Their notifications arrive through update and are logged via the SdkApi. It then syncs pending
 * data when the network is up and starts a StartTask. onResume runs handleAppOpen and then the
 * one-minute session timer, and onPause pauses the launch state, syncs, resets the session
 * frequency cap and saves the registry. handleAppOpen sends at most one of first_open, push_open,
 * deeplink_open or basic_open per call, migrating V1 data first when the old tables exist.
 */
package io.selvedex.sdk.state;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;

import io.selvedex.sdk.component.AbxComponent;
import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.connection.AbxDatabaseHelper;
import io.selvedex.sdk.connection.DeeplinkObservable;
import io.selvedex.sdk.connection.EventPackageQueue;
import io.selvedex.sdk.connection.InstallReferrerData;
import io.selvedex.sdk.connection.ReferrerListener;
import io.selvedex.sdk.connection.PushOpenStore;
import io.selvedex.sdk.connection.TryCall;
import io.selvedex.sdk.connection.UserPropertyUpdater;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.launch.DeferredDeeplinkParams;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SessionPayload;
import io.selvedex.sdk.domain.model.DomainEvent;
import io.selvedex.sdk.event.EventQueue;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.helper.SelvedexUtils;
import io.selvedex.sdk.launch.DailyFirstOpenGenerator;
import io.selvedex.sdk.launch.DailyFirstOpenTask;
import io.selvedex.sdk.launch.DeeplinkHandler;
import io.selvedex.sdk.launch.DeferredDeeplinkCallback;
import io.selvedex.sdk.launch.LaunchStateProvider;
import io.selvedex.sdk.connection.ApiConnectionManager;
import io.selvedex.sdk.connection.RequestBuilder;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.sync.StartTask;
import io.selvedex.sdk.sync.SyncTask;
import io.selvedex.sdk.utils.CommonUtils;

import logging.ErrorLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SdkState for the public calls and IObserver, whose only method, update, receives the
 * records published by the bound components.
 */
public class AbxSdkImpl implements SdkState, IObserver {

    /**
     * Supplies the launch, session, deeplink, registry and context components; each getter is
     * called through TryCall.attempt, and the dependent step runs only when attempt yields a
     * value.
     */
    public AbxComponent components;

    /**
     * Receives nearly every forwarded call, and is also handed to StartTask and SyncTask.
     */
    public io.selvedex.sdk.api.SdkApi serverApi;

    public AbxSdkImpl(AbxComponent components, io.selvedex.sdk.api.SdkApi serverApi) {
        this.components = components;
        this.serverApi = serverApi;

        // Each binding adds this instance to a component's observers list, so that component's
        // notifications reach update; a getter that yields nothing leaves that component unbound
        // without failing construction.
        TryCall.attempt(components::getDailyFirstOpenGenerator).
                ifPresent(dailyFirstOpenGenerator -> AbxSdkImpl.bindSessionObserver(this, dailyFirstOpenGenerator));

        TryCall.attempt(components::getLaunchStateProvider).
                ifPresent(stateProvider -> AbxSdkImpl.bindStateObserver(this, stateProvider));

        TryCall.attempt(components::getDeeplinkHandler).
                ifPresent(deeplinkHandler -> AbxSdkImpl.bindActivityObserver(this, deeplinkHandler));

        // Uses the static overload, which takes the SdkApi explicitly, because it runs inside the
        // constructor's lambda; nothing is synced when the network is down.
        TryCall.attempt(components::getContext).
                ifPresent(context -> AbxSdkImpl.sendPendingData(serverApi, context));

        // StartTask is started after all three bindings, so the observers are already registered
        // when it starts.
        new StartTask(serverApi).start();
    }

    /**
     * Makes this instance one of the generator's observers; update then casts each notification to
     * EventRecord.
     */
    private void registerSessionObserver(DailyFirstOpenGenerator generator) {
        generator.observers.add(this);
    }

    private void registerListener(DeeplinkHandler deeplinkHandler) {
        deeplinkHandler.observers.add(this);
    }

    private void registerStateObserver(LaunchStateProvider stateProvider) {
        stateProvider.observers.add(this);
    }

    /**
     * Starts sending pending events when a network connection is available.
     */
    private void sendPendingData(Context context) {
        if (SelvedexUtils.isNetworkConnected(context)) {
            // SyncTask runs with this instance's SdkApi; without a connection nothing is scheduled
            // and pending data waits for the next onPause.
            new SyncTask(serverApi).execute();
        }
    }

    /**
     * This never initializes anything. It always logs a warning and returns an error result.
     */
    @Override
    public Result<String> initialize(Context context, String appKey, String secretKey) {
        // The state and op names are fixed strings; the same formatted text is logged as a warning
        // and wrapped in the Error result, so the caller receives the reason the call was ignored.
        final String state = "Active";
        final String op = "initialize";
        final String message = String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", state, op);
        AbxLog.w(message, true);
        return io.selvedex.sdk.domain.model.Error.of(message);
    }

    @Override
    public Result<Empty> restartSDK(String appKey) {
        AbxLog.d("Restart SDK api called!", true);
        // The SdkApi result is returned unchanged; the debug log is the only local step.
        return serverApi.requestRestart(appKey);
    }

    @Override
    public Boolean saveUserPropertyWithoutEvent(DomainEvent command) {
        // Unlike saveUserProperty, no user_property_changed event is logged here even when the
        // update returns true.
        return serverApi.updateUserProperties(command);
    }

    @Override
    public void putDataRegistry(DataUnit dataUnit) {
        // When the registry cannot be obtained nothing is stored and the caller gets no signal.
        TryCall.attempt(components::getDataRegistry).
                ifPresent(dataRegistry -> AbxSdkImpl.putEntry(dataUnit, dataRegistry));
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        serverApi.clearAllActionHistoryInLocalDB();
    }

    /**
     * Passes the intent to the deeplink handler unless it carries a deeplink
     * that is handled while the config state is not showing.
     */
    @Override
    public void deeplinkWithIntent(Intent intent) {
        try {
            // The casts read the component fields directly; get may throw
            // ComponentCreationException, which is caught below, and then the intent reaches no
            // handler.
            LaunchStateProvider launchProvider = ((AbxComponentImpl) components).launchStateProvider.get();
            DeeplinkHandler deeplinkProvider = ((AbxComponentImpl) components).deeplinkHandler.get();
            boolean handled = false;
            // The handler is skipped only when both hold. For example, a deeplink present with the
            // flag false gives handled true and no handleIntent call, while a deeplink present
            // with the flag true still calls handleIntent.
            if (SelvedexUtils.hasDeeplink(intent, launchProvider.dataRegistry) && !ConfigState.Holder.INSTANCE.inAppMessageShown.get()) {
                handled = true;
            }

            if (!handled) {
                deeplinkProvider.handleIntent(intent);
            }
        } catch (AbxComponent.ComponentCreationException ce) {
            // Only the stack frames are logged, not the exception message.
            AbxLog.e(Arrays.toString(ce.getStackTrace()), true);
        }
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        serverApi.getAllInAppMessage(completion);
    }

    @Override
    public void logEvent(EventRecord eventRecord) {
        serverApi.logEvent(eventRecord);
    }

    @Override
    public void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        serverApi.openInAppMessage(campaignId, completion);
    }

    @Override
    public void deleteAllActionHistory(@Nullable String token, @Nullable ActionHistoryIdType type,
            Completion<Result<Empty>> completion) {
        serverApi.deleteAllActionHistory(token, type, completion);
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String token, ActionHistoryIdType type, List<String> actionTypes,
            Completion<Result<List<ActionHistory>>> completion) {
        serverApi.requestActionHistory(token, type, actionTypes, completion);
    }

    @Override
    public void deleteActionHistory(@Nullable String token, String historyId, long timestamp,
            Completion<Result<Empty>> completion) {
        serverApi.deleteActionHistory(token, historyId, timestamp, completion);
    }

    @Override
    public void logSameEventWithPaging(String eventName, List<JSONObject> events) {
        serverApi.logPagedEvent(eventName, events);
    }

    @Override
    public void getAllActionHistory(List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        serverApi.getAllActionHistory(actionTypes, completion);
    }

    @Override
    public void onPause() {
        // Order: launch state paused, then pending sync if connected, then the session frequency
        // cap reset, and the registry save last, after the other three steps.
        TryCall.attempt(components::getLaunchStateProvider).
                ifPresent(LaunchStateProvider::pause);

        TryCall.attempt(components::getContext).
                ifPresent(context -> AbxSdkImpl.triggerPending(this, context));

        serverApi.resetSessionFrequencyCap();

        TryCall.attempt(components::getDataRegistry).
                ifPresent(DataRegistry::save);
    }

    @Override
    public void getActionHistory(int offset, int limit, List<String> actionHistoryTypes,
        Completion<Result<List<ActionHistory>>> completion) {
        serverApi.getActionHistory(offset, limit, actionHistoryTypes, completion);
    }

    @Override
    public void onResume(Activity activity) {
        // handleAppOpen runs before the session timer starts; each step is skipped on its own when
        // its component is unavailable.
        TryCall.attempt(components::getLaunchStateProvider).
                ifPresent(stateProvider -> AbxSdkImpl.handleAppOpen(activity, stateProvider));

        // The timer is created only on the first call, so repeated resumes do not stack timers.
        TryCall.attempt(components::getDailyFirstOpenGenerator).
                ifPresent(AbxSdkImpl::startSessionTimer);
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> resultCompletion) {
        serverApi.clearSyncedActionHistoryInLocalDB(resultCompletion);
    }

    @Override
    public void deleteAllInAppMessageDBContents() {
        serverApi.deleteAllInAppMessageDBContents();
    }

    /**
     * Passes the activity to the deeplink handler unless it carries a deeplink
     * that is handled while the config state is not showing.
     */
    @Override
    public void deeplink(Activity activity) {
        try {
            LaunchStateProvider launchProvider = ((AbxComponentImpl) components).launchStateProvider.get();
            DeeplinkHandler deeplinkProvider = ((AbxComponentImpl) components).deeplinkHandler.get();
            boolean handled = false;
            // Same rule as deeplinkWithIntent, but the deeplink is looked up in the activity; when
            // handled is true, handleActivity is not called.
            if (SelvedexUtils.hasDeeplinkInActivity(activity, launchProvider.dataRegistry) && !ConfigState.Holder.INSTANCE.inAppMessageShown.get()) {
                handled = true;
            }

            if (!handled) {
                deeplinkProvider.handleActivity(activity);
            }
        } catch (AbxComponent.ComponentCreationException ce) {
            // As in deeplinkWithIntent, a component that cannot be created means the activity goes
            // to no handler.
            AbxLog.e(Arrays.toString(ce.getStackTrace()), true);
        }
    }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        serverApi.flushAllEvents(completion);
    }

    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> completion) {
        serverApi.fetchInAppMessage(completion);
    }

    /**
     * Saves the user properties and records a user_property_changed event when they changed.
     */
    @Override
    public void saveUserProperty(DomainEvent command) {
        // The boolean from updateUserProperties decides whether an event follows; false logs
        // nothing.
        if (serverApi.updateUserProperties(command)) {
            // Built with the same constructor shape as end_session in handleAppOpen, with no
            // payload and zero in both long arguments.
            EventRecord eventRecord = new EventRecord("abx", "user_property_changed", null, 0L, 0L);
            serverApi.logEvent(eventRecord);
        }
    }

    @Override
    public void insertPushData(String data) {
        serverApi.insertPushData(data);
    }

    @Override
    public Result<Empty> deleteUserDataAndStopSDK(String appKey) {
        AbxLog.d("Delete user data api called!", true);
        return serverApi.requestDeleteUserData(appKey);
    }

    @Override
    public void onCommandCompleted() {
        // Triggers the SdkApi to send the events it has buffered once a command completes.
        serverApi.sendBufferedEvents();
    }

    @Override
    public void update(Object o) {
        // Notifiers must pass an EventRecord; any other object throws ClassCastException here
        // before anything is logged.
        EventRecord eventRecord = (EventRecord) o;
        serverApi.logEvent(eventRecord);
    }

    /**
     * Static wrappers let the constructor's lambdas call the private registration methods on the
     * given instance.
     */
    public static void bindActivityObserver(AbxSdkImpl abxSdkImpl, DeeplinkHandler deeplinkHandler){
        abxSdkImpl.registerListener(deeplinkHandler);
    }

    public static void bindStateObserver(AbxSdkImpl abxSdkImpl, LaunchStateProvider stateProvider){
        abxSdkImpl.registerStateObserver(stateProvider);
    }

    /**
     * Routes to the private sendPendingData, which uses that instance's SdkApi.
     */
    public static void triggerPending(AbxSdkImpl abxSdkImpl, Context context){
        abxSdkImpl.sendPendingData(context);
    }

    /**
     * Same network check as the private overload, but for a given SdkApi, so it can run before the
     * instance method is reachable from a lambda.
     */
    public static void sendPendingData(io.selvedex.sdk.api.SdkApi serverApi, Context context) {
        if (SelvedexUtils.isNetworkConnected(context)) {
            new SyncTask(serverApi).execute();
        }
    }

    public static void bindSessionObserver(AbxSdkImpl abxSdkImpl, DailyFirstOpenGenerator dailyFirstOpenGenerator){
        abxSdkImpl.registerSessionObserver(dailyFirstOpenGenerator);
    }

    /**
     * The null check makes scheduling one-off per generator: the first call runs
     * DailyFirstOpenTask 60000 ms later and every 60000 ms after, and later calls while the timer
     * is set do nothing.
     */
    public static void startSessionTimer(DailyFirstOpenGenerator dailyFirstOpenGenerator){
        if (dailyFirstOpenGenerator.timer == null) {
            dailyFirstOpenGenerator.timer = new Timer();
            dailyFirstOpenGenerator.timer.schedule(
                    new DailyFirstOpenTask(dailyFirstOpenGenerator),
                    60000L,
                    60000L
            );
        }
    }

    /**
     * Handles the app coming to the foreground: cancels a pending session end timer, or
     * otherwise sends first_open (after a possible V1 migration), push_open, deeplink_open
     * or basic_open.
     */
    public static void handleAppOpen(Activity activity, LaunchStateProvider stateProvider){
        // When a timer is set, this call only cancels it and clears the field; no end_session or
        // open event is sent, and the next resume with no timer takes the else branch.
        Timer countDownTimer = stateProvider.timer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            stateProvider.timer = null;
        } else if (!ConfigState.Holder.INSTANCE.inAppMessageShown.get()) {
            // end_session is sent only for a non-empty sessionId that differs from lastSessionId;
            // the last argument is endTime minus startTime, e.g. 5000 and 2000 give 3000.
            if (!CommonUtils.isNullOrEmpty(stateProvider.sessionId)) {
                if (!stateProvider.sessionId.equals(stateProvider.lastSessionId)) {
                    stateProvider.recordEvent(new EventRecord("abx", "end_session", null, 0L, (stateProvider.endTime - stateProvider.startTime)));
                }
            }
            // No stored last first-open id means a first launch, handled by V1 migration or
            // first_open; with an id stored, the push, deeplink or basic open branches run
            // instead.
            if (stateProvider.params.store.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null) == null) {
                UserPropertyUpdater updater = stateProvider.userPropertyUpdater;
                boolean isMigrated;
                // Without V1 tables there is nothing to migrate, so first_open is sent below.
                if (!updater.dbHelper.hasTables()) {
                    isMigrated = false;
                } else {
                    // BOOLEAN_IS_MIGRATED guards only the key-value and profile copy; the V1 event
                    // merge further down runs whenever the tables exist.
                    if (!updater.storage.getBoolean(DataKey.BOOLEAN_IS_MIGRATED, false)) {
                        AbxLog.d("Migration V1 to V2 is available. Start migrating!", true);
                        String uuid = updater.dbHelper.getStoredValue("uuid");
                        String lastFirstOpenId = updater.dbHelper.getStoredValue("last_firstopen_id");
                        String lastDeeplinkId = updater.dbHelper.getStoredValue("last_deeplink_id");
                        String lastOpenId = updater.dbHelper.getStoredValue("last_open_id");
                        String dailyFirstOpenPrevDate = updater.dbHelper.getStoredValue("daily_first_open_prev_date");
                        String registrationId = updater.dbHelper.getStoredValue("registration_id");
                        // Boolean.parseBoolean gives false for null or any text other than true
                        // ignoring case, so missing V1 flags become false.
                        boolean pushEnable = Boolean.parseBoolean(updater.dbHelper.getStoredValue("push_enable"));
                        boolean pushEnableOs = Boolean.parseBoolean(updater.dbHelper.getStoredValue("push_enable_os"));
                        String userProfile = updater.dbHelper.getStoredValue("abx:userProfile");
                        updater.storage.getString(DataKey.STRING_UUID, null);
                        String currentLastFirstOpenId = updater.storage.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null);
                        String currentLastDeeplinkId = updater.storage.getString(DataKey.STRING_LAST_DEEPLINK_ID, null);
                        String currentLastOpenId = updater.storage.getString(DataKey.STRING_LAST_OPEN_ID, null);
                        String currentDailyFirstOpenPrevDate = updater.storage.getString(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null);
                        String currentRegistrationId = updater.storage.getString(DataKey.STRING_REGISTRATION_ID, null);
                        Boolean currentPushEnable = updater.storage.getBooleanOrNull(DataKey.BOOLEAN_IS_PUSH_ENABLE);
                        Boolean currentPushEnableOs = updater.storage.getBooleanOrNull(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS);
                        // uuid is written unconditionally, replacing any V2 value, unlike the
                        // guarded fields below.
                        updater.storage.put(new DataUnit(DataKey.STRING_UUID, uuid, 5, UserPropertyUpdater.class.getName(), true));
                        AbxLog.d("Migrated uuid = " + uuid, true);
                        // V1 values are only taken over where V2 has no value yet
                        if (currentLastFirstOpenId == null) {
                            updater.storage.put(new DataUnit(DataKey.STRING_LAST_FIRSTOPEN_ID, lastFirstOpenId, 5, UserPropertyUpdater.class.getName(), true));
                            AbxLog.d("Migrated last_firstopen_id = " + lastFirstOpenId, true);
                        }
                        if (currentLastDeeplinkId == null) {
                            updater.storage.put(new DataUnit(DataKey.STRING_LAST_DEEPLINK_ID, lastDeeplinkId, 5, UserPropertyUpdater.class.getName(), true));
                            AbxLog.d("Migrated last_deeplink_id = " + lastDeeplinkId, true);
                        }
                        if (currentLastOpenId == null) {
                            updater.storage.put(new DataUnit(DataKey.STRING_LAST_OPEN_ID, lastOpenId, 5, UserPropertyUpdater.class.getName(), true));
                            AbxLog.d("Migrated last_open_id = " + lastOpenId, true);
                        }
                        if (currentDailyFirstOpenPrevDate == null) {
                            updater.storage.put(new DataUnit(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, dailyFirstOpenPrevDate, 5, UserPropertyUpdater.class.getName(), true));
                            AbxLog.d("Migrated daily_first_open_prev_date = " + dailyFirstOpenPrevDate, true);
                        }
                        if (currentRegistrationId == null) {
                            updater.storage.put(new DataUnit(DataKey.STRING_REGISTRATION_ID, registrationId, 5, UserPropertyUpdater.class.getName(), true));
                            AbxLog.d("Migrated registration_id = " + registrationId, true);
                        }
                        if (currentPushEnable == null) {
                            updater.storage.put(new DataUnit(DataKey.BOOLEAN_IS_PUSH_ENABLE, Boolean.valueOf(pushEnable), 5, UserPropertyUpdater.class.getName(), true));
                            AbxLog.d("Migrated is_push_enable = " + pushEnable, true);
                        }
                        if (currentPushEnableOs == null) {
                            updater.storage.put(new DataUnit(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS, Boolean.valueOf(pushEnableOs), 5, UserPropertyUpdater.class.getName(), true));
                            AbxLog.d("Migrated is_push_enable_os = " + pushEnableOs, true);
                        }
                        // The profile copy runs only for a non-null, non-empty V1 userProfile
                        // string.
                        if (userProfile != null && !userProfile.equals("")) {
                            try {
                                SessionPayload userProperties = updater.userProperties.getSnapshot();
                                JSONObject legacyProfile = new JSONObject(userProfile);
                                // An empty V2 property set takes the whole legacy profile plus the
                                // V1 user_snapshot_id.
                                if (userProperties.properties.isEmpty()) {
                                    updater.updateAll(legacyProfile);
                                    String userSnapshotId = updater.dbHelper.getStoredValue("user_snapshot_id");
                                    updater.storage.put(new DataUnit(DataKey.STRING_USER_SNAPSHOT_ID, userSnapshotId, 5,
                                            UserPropertyUpdater.class.getName(), true));
                                } else {
                                    String currentUserId;
                                    if (userProperties.properties.containsKey("user_id")) {
                                        currentUserId = (String) userProperties.properties.get("user_id");
                                    } else {
                                        currentUserId = null;
                                    }
                                    if (currentUserId != null) {
                                        // replace removes every occurrence of the prefix, e.g.
                                        // string:u42 becomes u42, which then matches a legacy
                                        // user_id of u42.
                                        currentUserId = currentUserId.replace("string:", "");
                                    }
                                    String legacyUserId = legacyProfile.has("user_id") ? legacyProfile.getString("user_id") : null;
                                    // legacy properties are merged only for the same user
                                    if (currentUserId != null && currentUserId.equals(legacyUserId)) {
                                        // A null current id or a different legacy id leaves the V2
                                        // properties as they are.
                                        updater.updateIfAbsent(legacyProfile);
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed legacy profile is logged and migration carries on;
                                // BOOLEAN_IS_MIGRATED is still written below.
                                ErrorLogger.log(e, true);
                            }
                            SessionPayload migratedProperties = updater.userProperties.getSnapshot();
                            try {
                                // toString(4) indents the logged JSON by four spaces; a failure
                                // there is only logged.
                                AbxLog.d("UserProperties after migration = " + migratedProperties.getJson().toString(4), true);
                            } catch (JSONException e) {
                                ErrorLogger.log(e, true);
                            }
                        }
                        // Setting this flag keeps any later pass from rerunning the key and
                        // profile copy.
                        updater.storage.put(new DataUnit(DataKey.BOOLEAN_IS_MIGRATED, Boolean.TRUE, 5,
                                UserPropertyUpdater.class.getName(), true));
                    }
                    AbxLog.d("V1 event migration is available. Start migrating!", true);
                    AbxDatabaseHelper legacyDatabase = updater.dbHelper;
                    ConcurrentLinkedQueue<EventModel> legacyEvents = new ConcurrentLinkedQueue<>();
                    // A null database yields an empty legacy queue, which is still merged below.
                    SQLiteDatabase database = legacyDatabase.database;
                    EventQueue eventQueue;
                    if (database == null) {
                        eventQueue = new EventQueue(legacyEvents);
                    } else {
                        String failureMessage = null;
                        // Rows are read in ascending id order, so legacy events keep their stored
                        // order in the queue.
                        try (Cursor cursor = database.query("events", new String[]{"id", "data"}, null, null, null, null,
                                "id ASC", null)) {
                            while (cursor.moveToNext()) {
                                String data = cursor.getString(1);
                                // Rows with null or empty data are skipped without logging.
                                if (CommonUtils.isNullOrEmpty(data)) {
                                    continue;
                                }
                                // A row that is not a readable event is skipped, so the rows after
                                // it are still read.
                                try {
                                    legacyEvents.offer(EventModel.fromJson(legacyDatabase.restoreTypedJson(new JSONObject(data))));
                                } catch (JSONException e) {
                                    ErrorLogger.log(e, true);
                                }
                            }
                        } catch (SQLiteException e) {
                            // Any of these failures stops reading; events read before it stay in
                            // legacyEvents and are still merged, with one warning logged.
                            failureMessage = String.format("getValue from %s failed: %s", "events", e.getMessage());
                        } catch (StackOverflowError e) {
                            failureMessage = String.format("getValue from %s failed: %s", "events", e.getMessage());
                        } catch (RuntimeException e) {
                            failureMessage = String.format("getValue from %s failed: %s", "events", e.getMessage());
                        }
                        if (failureMessage != null) {
                            AbxLog.w(failureMessage, true);
                        }
                        eventQueue = new EventQueue(legacyEvents);
                    }
                    EventPackageQueue repository = updater.packageQueue;
                    try {
                        // the V1 events go in front of the pending V2 queues
                        ConcurrentLinkedQueue<EventQueue> mergedQueues = new ConcurrentLinkedQueue<>();
                        // A copy of the pending packages, so polling it leaves repository.packages
                        // unchanged until reassigned.
                        ConcurrentLinkedQueue pendingQueues = new ConcurrentLinkedQueue<>(repository.packages);
                        // Trace with legacy L and pending A, B: offer L, poll A, offer A, poll B,
                        // offer B, pending empty, break, giving L, A, B.
                        while (true) {
                            mergedQueues.offer(eventQueue);
                            if (pendingQueues.isEmpty()) {
                                break;
                            }
                            eventQueue = (EventQueue) pendingQueues.poll();
                        }
                        // If repackage or any step above throws, the failure is logged and
                        // repository.packages keeps its previous value.
                        repository.packages = repository.repackage(mergedQueues);
                        AbxLog.d("Merging v1 events and v2 events is finished. EventQueue Size : " + repository.packages.size(), true);
                    } catch (Exception e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }
                    // Unsent packages and storage are persisted before the V1 tables are dropped.
                    updater.packageQueue.saveUnsentPackages();
                    updater.storage.save();
                    AbxDatabaseHelper v1Database = updater.dbHelper;
                    SQLiteDatabase v1SqliteDatabase = v1Database.database;
                    if (v1SqliteDatabase != null) {
                        // Both tables are dropped and hasTables checked again; either way
                        // isMigrated becomes true below, so first_open is not sent and the call
                        // ends in basic_open.
                        v1SqliteDatabase.execSQL("DROP TABLE IF EXISTS string_store");
                        v1Database.database.execSQL("DROP TABLE IF EXISTS events");
                        if (!v1Database.hasTables()) {
                            AbxLog.d("V1 Database is deleted!", true);
                        } else {
                            AbxLog.e("V1 Database is not deleted!", true);
                        }
                    }
                    isMigrated = true;
                }

                // first_open is not sent when the data was migrated from V1
                if (!isMigrated) {
                    Context context = stateProvider.params.context;
                    // Created before the try, so its fields are read below even when the
                    // connection attempt throws.
                    InstallReferrerData installInfo = new InstallReferrerData(context);
                    try {
                        if (context == null) {
                            // A null context becomes an exception caught by the same catch, so the
                            // referrer lookup is skipped but first_open is still sent.
                            throw new IllegalArgumentException("Please provide a valid Context.");
                        }
                        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
                        CountDownLatch latch = new CountDownLatch(1);
                        // ReferrerListener is given installInfo to fill in and the client.
                        referrerClient.startConnection(new ReferrerListener(installInfo, referrerClient, latch));
                        // This waits until the latch handed to the callback is counted down, or
                        // 10 s at most (the SDK's request timeout), so a referrer service that
                        // never answers does not hold the first open back.
                        latch.await(10, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        // Any failure, including an interrupted wait, is logged and the extras are
                        // built from whatever installInfo holds.
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }
                    Map<String, Object> extras = new HashMap<>();
                    extras.put("abx:market_install_btn_clicked", installInfo.referrerClickTimestamp);
                    extras.put("abx:app_install_start", installInfo.installBeginTimestamp);
                    long appInstallCompleted = 0L;
                    try {
                        PackageInfo packageInfo = stateProvider.params.context.getPackageManager().getPackageInfo(stateProvider.params.context.getPackageName(), 0);
                        // firstInstallTime is in milliseconds; dividing by 1000 gives seconds,
                        // e.g. 1700000000123 becomes 1700000000.
                        appInstallCompleted = packageInfo.firstInstallTime / 1000L;
                    } catch (PackageManager.NameNotFoundException e) {
                        // reported as 0
                    }
                    // Cast to int; a failed package lookup leaves 0.
                    extras.put("abx:app_install_completed", (int) appInstallCompleted);
                    extras.put("abx:referrer", installInfo.referrer);
                    // Current time in whole seconds as int, the same unit as
                    // app_install_completed.
                    extras.put("abx:app_first_open", (int) (System.currentTimeMillis() / 1000L));
                    extras.put("abx:click_adkey", installInfo.trackingId);

                    AbxLog.d("FirstOpen start", true);

                    stateProvider.sendEvent("first_open", extras);
                    AbxLog.d("FirstOpen finished successfully", true);

                    DeferredDeeplinkParams launchParams = stateProvider.params;
                    // The deferred deeplink is requested only when an ADID is stored.
                    String adid = launchParams.store.getString(DataKey.STRING_ADID, null);
                    AbxLog.d("getDeferredDeeplink start ::: ", true);
                    if (adid != null) {
                        ApiConnectionManager connectionManager = new ApiConnectionManager(new DeferredDeeplinkCallback(launchParams));
                        DataRegistry store = launchParams.store;
                        String advertisingId = store.getString(DataKey.STRING_ADID, null);
                        String appKey = store.getString(DataKey.STRING_APPKEY, null);
                        // The request carries the fixed platform string, the advertising id and
                        // the app key read from the same store.
                        DeferredDeeplinkParams deeplinkParams = new DeferredDeeplinkParams("and", advertisingId, appKey);
                        // handleRetryResponse sends the built request, with
                        // DeferredDeeplinkCallback receiving the response.
                        connectionManager.handleRetryResponse(new RequestBuilder(launchParams.store, launchParams.context).buildDeferredDeeplinkRequest(deeplinkParams));
                    } else {
                        AbxLog.w("AdvertisingId null, so cannot get DeferredDeeplink data", true);
                    }
                    // The activity's deeplink is cleared after first_open, and the return skips
                    // basic_open.
                    SelvedexUtils.cleanActivityDeeplink(activity, stateProvider.dataRegistry);
                    return;
                }
            } else if (!SelvedexUtils.hasDeeplinkInActivity(activity, stateProvider.dataRegistry)) {
                PushOpenStore pushOpenStore = PushOpenStore.Holder.instance;
                if (pushOpenStore.ready.get()) {
                    stateProvider.sendEvent("push_open", pushOpenStore.attributes);
                    // Clearing ready means these attributes are sent at most once; without a ready
                    // store the call falls through to basic_open.
                    pushOpenStore.ready.getAndSet(false);
                    return;
                }
            } else {
                Uri uri = SelvedexUtils.getDeeplinkUri(activity);

                // A null uri is logged and ends in basic_open.
                if (uri == null) {
                    AbxLog.d("deeplink uri is null", true);
                } else {
                    String uriString = uri.toString();
                    Map<String, Object> hyperProperties = SelvedexUtils.parseDeeplinkPayload(uriString);
                    // deeplinks matched by the filter are sent as basic_open
                    if (!stateProvider.deeplinkFilter.checkDeeplink(hyperProperties)) {
                        stateProvider.sendEvent("deeplink_open", hyperProperties);
                        // DeeplinkObservable gets the raw uri string after deeplink_open is sent,
                        // and the activity's deeplink is then cleared.
                        DeeplinkObservable.SingletonHolder.INSTANCE.onDeeplinkOpen(uriString);
                        SelvedexUtils.cleanActivityDeeplink(activity, stateProvider.dataRegistry);
                        return;
                    }
                }
            }

            // Reached after a V1 migration, a push open that was not ready, a null uri or a
            // filtered deeplink, and sends basic_open with no properties.
            stateProvider.sendEvent("basic_open", null);
        }
    }

    /**
     * Used by putDataRegistry's lambda; stores the unit in the given registry.
     */
    public static void putEntry(DataUnit data, DataRegistry dataRegistry){
        dataRegistry.put(data);
    }
}
