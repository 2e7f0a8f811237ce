/*
 * Implements the SDK's data-facing API: event logging into the event buffer, in-app message
 * download, display and storage, action history kept in a local SQLite table and synced with the
 * server, delete/restart and GDPR requests, remote app config and beacon advertising. In-app
 * message work runs on inAppMessageExecutor and action-history work on actionHistoryExecutor, two
 * single-thread executors, so the tasks of each area run one at a time in submission order. Most
 * entry points for these areas check that the matching executor exists and is not shut down, then
 * submit a private worker. stopSdk shuts both executors down, drops the tables and wipes the
 * preferences. finishRestart recreates the tables and executors when the delete/restart state is
 * not NORMAL.
 */
package io.selvedex.sdk.registry;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import beacon.BeaconAdvertiser;
import beacon.BeaconManager;
import beacon.BeaconStopTask;

import beaconlog.BeaconLog;

import androidx.core.content.ContextCompat;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.api.SdkApi;
import io.selvedex.sdk.component.AbxComponent;
import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.connection.EventBuffer;
import io.selvedex.sdk.connection.EventSampler;
import io.selvedex.sdk.connection.UserPropertySnapshotProvider;
import io.selvedex.sdk.connection.PingManager;
import io.selvedex.sdk.connection.TryCall;
import io.selvedex.sdk.connection.Optional;
import io.selvedex.sdk.connection.UserPropertyStore;
import io.selvedex.sdk.connection.ApiConnectionManager;
import io.selvedex.sdk.connection.RequestBuilder;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.device.DynamicInfoCollector;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionContent;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryDeleteRequest;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.CommonModel;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.DeleteRestartModel;
import io.selvedex.sdk.domain.model.DeviceIds;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DomainEvent;
import io.selvedex.sdk.domain.model.DrState;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.ErasureRequest;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.InAppMessageConfig;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.UserHistory;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.helper.SelvedexUtils;
import io.selvedex.sdk.history.ActionHistoryDbHelper;
import io.selvedex.sdk.history.ActionHistoryRepository;
import io.selvedex.sdk.inapp.ActionHistoryProvider;
import io.selvedex.sdk.inapp.CommonModelProvider;
import io.selvedex.sdk.inapp.DeleteRestartModelProvider;
import io.selvedex.sdk.inapp.ErasureModelProvider;
import io.selvedex.sdk.inapp.EventModelProvider;
import io.selvedex.sdk.inapp.InAppMessageBuilder;
import io.selvedex.sdk.inapp.UserHistoryProvider;
import io.selvedex.sdk.inappmessage.InAppDialog;
import io.selvedex.sdk.inappmessage.InAppMessageDao;
import io.selvedex.sdk.inappmessage.InAppMessageDatabase;
import io.selvedex.sdk.inappmessage.ViewFactorySelector;
import io.selvedex.sdk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import logging.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepositoryImpl implements SdkApi {
    /**
     * Cast to AbxComponentImpl in the constructor. Other methods reach its event buffer, event
     * filter, user property store and context through TryCall.attempt, and skip the step when no
     * value is present.
     */
    public AbxComponent component;
    public Context context;
    public InAppMessageDao inAppMessageDao;
    public DataRegistry preferences;
    /**
     * Single-thread executor for in-app message tasks. It is null when construction failed before
     * it was created, shut down by stopSdk and shutdownInAppMessages, and replaced by
     * finishRestart, so callers test it for null and isShutdown before each submit.
     */
    public ExecutorService inAppMessageExecutor;
    public ViewFactorySelector viewFactorySelector;
    public DynamicInfoCollector deviceInfoProvider;

    public ActionHistoryRepository actionHistoryDao;
    /**
     * Single-thread executor for action-history reads, inserts, deletes and server syncs. It has
     * the same null and shutdown life cycle as inAppMessageExecutor: stopSdk shuts it down and
     * finishRestart replaces it.
     */
    public ExecutorService actionHistoryExecutor;

    /**
     * Written by setActivity on the in-app executor and cleared by clearCurrentActivity and
     * stopSdk. openInAppMessage and triggerInAppMessage read it on the caller's thread and again
     * inside the queued task, because the activity can finish or change between the two reads.
     */
    public Activity currentActivity = null;
    /**
     * Set through the setDialog and updateDialog callbacks that are passed to show;
     * dismissInAppMessage reads it and drops it.
     */
    public InAppDialog dialog;

    /**
     * Created by registerWifiPing. The Wi-Fi network callback starts it when a network becomes
     * available and stops it when the network is lost.
     */
    public PingManager skbRepeater;
    public ConnectivityManager connectivityManager;
    /**
     * Null until registerWifiPing registers one; stopSdk unregisters it only when it is non-null.
     */
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Asks the sampler whether the key that resolveEventKey builds for the record is sampled out.
     * A true result makes logEvent drop the event before any model is built.
     */
    public static Boolean isEventFiltered(EventRecord eventRecord, EventSampler eventFilter) {
        return eventFilter.isSampledOut(
                eventFilter.resolveEventKey(eventRecord));
    }

    /**
     * The sampling key is "abx:" followed by the name; for example, eventName "login" is checked
     * as "abx:login".
     */
    public static Boolean isAbxEventFiltered(String eventName, EventSampler eventFilter) {
        return eventFilter.isSampledOut(
                "abx" + ":" + eventName);
    }

    /**
     * Needs an AbxComponentImpl. The getters run inside the try, and a ComponentCreationException
     * is swallowed, so every field assigned after the failing step stays null. That is why the
     * executors and DAOs are tested for null before use.
     */
    public RepositoryImpl(AbxComponent component) {
        this.component = component;
        try {
            AbxComponentImpl componentImpl = (AbxComponentImpl) component;
            this.preferences = componentImpl.getDataRegistry();
            this.context = componentImpl.getContext();
            this.inAppMessageDao = new InAppMessageDao(context, preferences);
            // Each executor is single-threaded, so queued tasks of one area never overlap and run
            // in submission order.
            this.inAppMessageExecutor = Executors.newSingleThreadExecutor();
            this.viewFactorySelector = new ViewFactorySelector(inAppMessageDao);
            this.deviceInfoProvider = componentImpl.getDynamicInfoCollector();
            this.actionHistoryDao = new ActionHistoryRepository(context, preferences);
            this.actionHistoryExecutor = Executors.newSingleThreadExecutor();
        } catch (AbxComponent.ComponentCreationException e) {
        }
    }

    /**
     * Runs on its own executor thread from advertiseDfnId. Before attachActivity has set an
     * activity, the SDK's context serves, as BeaconManager keeps only the application context.
     */
    private void startBeaconAdvertising(String userId) {
        // The attached activity is preferred over the SDK context when the shared BeaconManager is
        // created. requireNonNull ends the task with an exception when both are null.
        Context activity = this.currentActivity != null ? this.currentActivity : this.context;
        Objects.requireNonNull(activity, "Context is null");
        // Double-checked creation under the class lock. advertiseDfnId gives each call its own
        // executor, so two advertise tasks can reach this point at once, and the lock keeps them
        // from building two managers.
        if (BeaconManager.instance == null) {
            synchronized (BeaconManager.class) {
                if (BeaconManager.instance == null) {
                    BeaconManager.instance = new BeaconManager(activity);
                }
            }
        }
        BeaconManager beaconManager = BeaconManager.instance;
        Objects.requireNonNull(beaconManager);
        BeaconLog.print("beaconStart()");
        long todayMillis = System.currentTimeMillis();
        Date today = new Date(todayMillis);
        new SimpleDateFormat("yyyyMMdd").format(today);
        long nowMillis = System.currentTimeMillis();
        Date now = new Date(nowMillis);
        Date yesterday = new Date(now.getTime() + -86400000L);
        new SimpleDateFormat("yyyyMMdd").format(yesterday);
        long timeMillis = System.currentTimeMillis();
        Date time = new Date(timeMillis);
        Integer.parseInt(new SimpleDateFormat("HHmm").format(time));
        BeaconAdvertiser advertiser = BeaconAdvertiser.getInstance();
        Objects.requireNonNull(advertiser);
        boolean advertising;
        // A failure while reading the advertising state counts as not advertising, so a new
        // advertisement is attempted.
        try {
            advertising = advertiser.state.advertising;
        } catch (Exception e) {
            BeaconLog.print(" Currently Beacon Advertising is not working !!");
            advertising = false;
        }
        if (!advertising) {
            try {
                Context beaconContext = beaconManager.context;
                // From API 31 (Android 12) advertising needs the BLUETOOTH_ADVERTISE runtime
                // permission. Older versions skip the check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || ContextCompat.checkSelfPermission(beaconContext, "android.permission.BLUETOOTH_ADVERTISE") == PackageManager.PERMISSION_GRANTED) {
                    BeaconAdvertiser.getInstance().advertise(beaconManager.context, "start", userId, "1004");
                } else {
                    BeaconLog.print("This devices is not supported. ( Android 12 - Bluetooth Advertise Permission )");
                }
            } catch (Exception e) {
                BeaconLog.print("Beacon Advertising error!!");
            }
            // A daemon timer runs BeaconStopTask after 180000 ms, which is 3 minutes. It is
            // scheduled even when the permission check failed or advertise threw, because both
            // paths fall through to this line.
            new Timer(true).schedule(new BeaconStopTask(beaconManager), 180000L);
        } else {
            BeaconLog.print("Already Beacon Advertising ... ");
        }
    }

    /**
     * Runs on actionHistoryExecutor through getActionHistory. offset and limit go unchanged to the
     * query helper. Any exception becomes SQLITE_QUERY_ERROR instead of propagating, so the
     * callback is called once with either result.
     */
    private void getActionHistoryPage(Completion<Result<List<ActionHistory>>> callback, int offset,
                                      int limit, List<String> actionTypes) {
        Objects.requireNonNull(this.actionHistoryDao);
        Result<List<ActionHistory>> result;
        try {
            result = Success.of(this.actionHistoryDao.dbHelper.queryActionHistoryPage(offset, limit, actionTypes));
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        callback.handle(result);
    }

    /**
     * The buffer receives the completion and is responsible for calling it. flushAllEvents reports
     * a missing buffer itself.
     */
    private static void flushEventBuffer(Completion<Result<Empty>> completion,
                                         EventBuffer eventBuffer) {
        eventBuffer.flush(completion);
    }

    /**
     * Sends a DELETE for action history of the given type. token is sent as the Authorization
     * header when it is not null. The local database is checked first, and a failure there stops
     * the request before any network call.
     */
    private void sendDeleteAllActionHistoryRequest(Completion<Result<Empty>> completion,
                                                   ActionHistoryIdType type,
                                                   String token) {
        // Synced rows are cleared locally before anything else. A failed local clear reports
        // SQLITE_QUERY_ERROR, and no DELETE request is built or sent.
        Result<Empty> clearResult = actionHistoryDao.clearSyncedActions();
        if (!clearResult.isSucceeded()) {
            completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
            return;
        }

        ActionHistoryDeleteRequest deleteRequest = null;
        try {
            // Built from the id type with no history id and timestamp 0. deleteActionHistoryEntry
            // passes the opposite combination: a history id and timestamp with no type.
            deleteRequest = (new ActionHistoryProvider(
                    preferences, context, deviceInfoProvider, component, type, null, 0L))
                    .buildModel();
        } catch (Exception e) {
            completion.handle(
                    Error.of(e)
            );
            return;
        }

        // buildModel can return null, and that case gets its own error code rather than an
        // exception.
        if (deleteRequest == null) {
            completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        if (token != null) {
            headers.put("Authorization", token);
        }

        RequestBuilder builder = new RequestBuilder(preferences, context);
        builder.headers = headers;
        RequestBuilder request = builder.deleteRequest(deleteRequest);
        // Logging only. A JSON failure while pretty-printing is printed, and the request still
        // goes out.
        try {
            AbxLog.d(deleteRequest.getJson().toString(4), true);
            AbxLog.d(deleteRequest.getUrl(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiConnectionManager connection = new ApiConnectionManager();
        // A remote failure reports DELETE_REMOTE_DB_FAIL_ERROR, while the synced rows cleared
        // above stay deleted.
        connection.parseResponse(request)
                .onSuccess(response -> {
                    handleDeleteAllActionHistorySuccess(completion, response);
                })
                .onFailure(error -> {
                    handleDeleteAllActionHistoryFailure(completion, error);
                });
    }

    private static void handleDeleteAllActionHistorySuccess(
            Completion<Result<Empty>> completion, ApiConnectionManager.ApiResult response) {
        AbxLog.d("deleteActionHistory connect success!!", true);
        completion.handle(Success.empty());
    }

    private static void handleDeleteAllActionHistoryFailure(
            Completion<Result<Empty>> completion, Throwable error) {
        AbxLog.w("deleteActionHistory connect failed!!", true);
        completion.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
    }

    /**
     * Queries the local rows of the given action types and passes them to the callback.
     * Nothing is deleted.
     */
    private void queryActionHistoriesByTypes(Completion<Result<List<ActionHistory>>> callback, List<String> actionTypes) {
        Objects.requireNonNull(this.actionHistoryDao);
        Result<List<ActionHistory>> result;
        try {
            result = Success.of(this.actionHistoryDao.dbHelper.queryActionHistoryByTypes(actionTypes));
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        callback.handle(result);
    }

    // 서버 요청
    // 서버 응답 -> 로컬 db 저장 -> 콜백
    public void fetchActionHistoryFromServer(ActionHistoryIdType type,
                                              List<String> actionTypes,
                                              String token,
                                              Completion<Result<List<ActionHistory>>> completion) {
        // token is the value of the Authorization header.
        HashMap<String, String> headers = new HashMap<>();

        UserHistory userHistory = new UserHistoryProvider(preferences, context, deviceInfoProvider,
                component, type, actionTypes, 0, 0, 0L)
                .buildModel();
        try {
            AbxLog.d(userHistory.getJson().toString(4), true);
            AbxLog.d(ApiEndpoints.actionHistoryListUrl, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (token != null) {
            headers.put("Authorization", token);
        }

        RequestBuilder builder = new RequestBuilder(preferences, context);
        builder.headers = headers;
        RequestBuilder request = builder.postRequest(userHistory);
        ApiConnectionManager api = new ApiConnectionManager();
        api.parseResponse(request)
                .onSuccess(response -> {
                    parseActionHistoryResponse(completion, response);
                })
                .onFailure(error -> {
                    completion.handle(ActionHistoryError.SYNC_SERVER_ERROR.getError());
                });

        // This cleanup starts after the request call has returned. Its success or failure is only
        // logged and never reaches the completion.
        Objects.requireNonNull(actionHistoryDao);
        Result<Long> lastTimeStampResult;
        try {
            // Reads the last synced server timestamp; deleteOutdatedPushData then drops the
            // unsynced rows older than it.
            lastTimeStampResult = Success.of(actionHistoryDao.dbHelper.getLastServerTimestamp());
        } catch (Exception e) {
            lastTimeStampResult = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        lastTimeStampResult
                .onSuccess(this::deleteOutdatedPushData)
                .onFailure((error) -> {
                    AbxLog.d("getLastServerTimeStamp failed!", true);
                });
    }

    /**
     * Expects a non-null timestamp, since it is unboxed into a long before the try. Database
     * errors from the delete are caught and reported to no caller.
     */
    private void deleteOutdatedPushData(Long lastServerSyncTimeStamp) {
        AbxLog.d("getLastServerTimeStamp : " + lastServerSyncTimeStamp, true);
        ActionHistoryRepository repository = actionHistoryDao;
        long timeStamp = lastServerSyncTimeStamp;
        Objects.requireNonNull(repository);
        try {
            repository.dbHelper.deleteOutdatedPushData(timeStamp);
            Success.empty();
        } catch (Exception e) {
            ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    /**
     * A null response is the only case reported as an error. A body that parses, and a body that
     * fails to parse, both end in Success, with a possibly empty list.
     */
    private void parseActionHistoryResponse(Completion<Result<List<ActionHistory>>> completion,
                                            ApiConnectionManager.ApiResult response) {
        if (response == null) {
            completion.handle(ActionHistoryError.NULL_RESPONSE_ERROR.getError());
            return;
        }

        // A body that is not valid JSON, or a valid body without "histories", gives an empty list.
        JSONArray responseArr;
        try {
            responseArr = new JSONObject(response.body)
                    .optJSONArray("histories");
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            responseArr = new JSONArray();
        }
        if (responseArr == null) {
            responseArr = new JSONArray();
        }
        AbxLog.d(responseArr.toString(), true);

        // The whole array is stored first, and then each entry is converted with the second
        // argument true. For example, {"histories":[a,b]} saves two rows and returns two
        // ActionHistory objects.
        actionHistoryDao.saveActions(responseArr);

        List<ActionHistory> actionHistories = new ArrayList<>();
        for (int i = 0; i < responseArr.length(); i++) {
            actionHistories.add(ActionHistory.fromJSONObject(responseArr.optJSONObject(i), true));
        }
        completion.handle(Success.of(actionHistories));
    }

    /**
     * Checks run in this order: server block list, sampling, then model building, and each can
     * drop the event silently. An absent filter counts as not filtered through orElse(FALSE).
     */
    @Override
    public void logEvent(EventRecord eventRecord) {
        if (S3ConfigHandler.InstanceHolder.instance.isEventBlocked(eventRecord.name, eventRecord.group))
            return;

        if (TryCall.attempt(component::getEventFilter)
                .map(filter -> isEventFiltered(eventRecord, filter))
                .orElse(Boolean.FALSE)) {
            // need to filter
            return;
        }

        // Null when no user property store is available, because createEventModel builds the model
        // only inside ifPresent.
        EventModel sentEvent = createEventModel(eventRecord);

        if (sentEvent == null) {
            AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
            return;

        }
        TryCall.attempt(component::getEventBuffer)
                .ifPresent(buffer -> buffer.addEvent(sentEvent));

        // STRING_PREV_ID becomes this event's uuid. logPagedEvent reads this key as the previous
        // id of its pages.
        preferences.put(new DataUnit(DataKey.STRING_PREV_ID, eventRecord.uuid, 5, RepositoryImpl.class.getName(), true));

        // A flush is forced only for end_session while offline and while no flush is already
        // running; see flushOnEndSession.
        TryCall.attempt(component::getContext)
                .ifPresent(currentContext ->
                        flushOnEndSession(eventRecord, currentContext)
                );
    }

    @Override
    public void logPagedEvent(String eventName, List<JSONObject> pages) {
        // The block list is checked as (event name, "abx"), the order logEvent uses too: an
        // EventRecord's category holds the event name and its eventName the group.
        if (S3ConfigHandler.InstanceHolder.instance.isEventBlocked(eventName, "abx")) {
            return;
        }
        if (TryCall.attempt(component::getEventFilter)
                .map(filter -> isAbxEventFiltered(eventName, filter))
                .orElse(Boolean.FALSE)) {
            return;
        }
        // All pages share one eventId, prevId, timestamp and pair of order numbers, read once
        // before the loop. Only the abx:page property differs between them.
        long currentTimeMillis = System.currentTimeMillis();
        String eventId = CommonUtils.randomUUIDWithCurrentTime(currentTimeMillis);
        String currentUTCInDBFormat = CommonUtils.getCurrentUTCInDBFormat(currentTimeMillis);
        String prevId = preferences.getString(DataKey.STRING_PREV_ID, null);
        long sessionOrderNo = preferences.getLong(DataKey.LONG_SESSION_ORDER_NO, 0);
        long eventOrderNo = preferences.getLong(DataKey.LONG_EVENT_ORDER_NO, 0);
        // Pages are numbered from 1 in list order; for example, three JSON objects get pages 1, 2
        // and 3.
        int page = 1;
        for (JSONObject pageJson : pages) {
            try {
                // The page number goes through parseValueWithDataType with the PREFIX fix type,
                // and the converted string is written back into the caller's JSON object, so the
                // passed objects are changed.
                JSONObject pageValue = new JSONObject();
                pageValue.put("abx:page", page);
                pageJson.put("abx:page",
                        CommonUtils.parseValueWithDataType(pageValue, CommonUtils.FixType.PREFIX).getString("abx:page"));
            } catch (JSONException e) {
                // A JSON error leaves out the page property, but the page is still logged.
                ErrorLogger.log(e, true);
            }
            EventModel sentEvent = createEventModel(new EventRecord(eventId, prevId, "abx", eventName,
                    CommonUtils.getMapFromJSONObject(pageJson), 0L, 0L, sessionOrderNo, eventOrderNo,
                    currentUTCInDBFormat));
            if (sentEvent == null) {
                AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
                // A failed model ends the loop. Pages already added stay in the buffer, and
                // STRING_PREV_ID is not updated.
                return;
            }
            TryCall.attempt(component::getEventBuffer)
                    .ifPresent(buffer -> buffer.addEvent(sentEvent));
            page++;
        }
        // Set once, after all pages, to the shared eventId.
        preferences.put(new DataUnit(DataKey.STRING_PREV_ID, eventId, 5, RepositoryImpl.class.getName(), true));
    }

    @Override
    public Result<Empty> requestDeleteUserData(String drType) {
        // Blocking call. The returned Result follows isSucceeded of the parsed response, and the
        // success and failure handlers call stopSdk(true) or stopSdk(false). Any exception becomes
        // Error, including a JSON failure while logging the model, which stops the method before
        // any request is made.
        Result<Empty> drResult;
        try {
            DeleteRestartModel deleteModel = (new DeleteRestartModelProvider(
                    component,
                    drType,
                    DeleteRestartModel.Trigger.DELETE))
                    .buildDeleteRestartModel();

            AbxLog.d(deleteModel.getJson().toString(4), true);
            AbxLog.d(deleteModel.getUrl(), true);

            RequestBuilder builder = new RequestBuilder(preferences, context)
                    .postRequest(deleteModel);
            ApiConnectionManager api = new ApiConnectionManager();

            boolean succeeded = api.parseResponse(builder)
                    .onSuccess(this::onDeleteUserDataSuccess)
                    .onFailure(this::onDeleteUserDataFailure)
                    .isSucceeded();

            if (succeeded) {
                drResult = Success.empty();
            } else {
                drResult = Error.of("Delete API Request Error");
            }
        } catch (Exception e) {
            AbxLog.e("Delete API Request Error: " + e.getMessage(), true);
            drResult = Error.of(e);
        }

        return drResult;
    }

    @Override
    public Result<Empty> requestRestart(String drType) {
        // Works like requestDeleteUserData, with the model chosen by buildRestartModel and the
        // handlers calling finishRestart(true) or finishRestart(false). A JSON failure while
        // logging also ends the method before the request.
        Result<Empty> drResult;
        try {
            DeleteRestartModel restartModel = buildRestartModel(drType);

            AbxLog.d(restartModel.getJson().toString(4), true);
            AbxLog.d(restartModel.getUrl(), true);

            RequestBuilder builder = new RequestBuilder(preferences, context)
                    .postRequest(restartModel);
            ApiConnectionManager api = new ApiConnectionManager();

            boolean succeeded = api.parseResponse(builder)
                    .onSuccess(this::onRestartSuccess)
                    .onFailure(this::onRestartFailure)
                    .isSucceeded();

            if (succeeded) {
                drResult = Success.empty();
            } else {
                drResult = Error.of("Restart API Request Error");
            }
        } catch (Exception e) {
            AbxLog.e("Restart API Request Error: " + e.getMessage(), true);
            drResult = Error.of(e);
        }

        return drResult;
    }

    /**
     * The model depends on the stored delete/restart state. NORMAL gives a RESTART-trigger model,
     * and any other state gives an INITIALIZE-trigger model. INIT_RESTART_NOT_SYNCED builds that
     * model by hand, with a saved open event in the payload.
     */
    public DeleteRestartModel buildRestartModel(String drType) {
        if (SelvedexUtils.getDrState(preferences) != DrState.NORMAL) {
            DeleteRestartModelProvider provider = new DeleteRestartModelProvider(component, drType,
                    DeleteRestartModel.Trigger.INITIALIZE);
            if (SelvedexUtils.getDrState(preferences) == DrState.INIT_RESTART_NOT_SYNCED) {
                provider.staticInfo.start();
                provider.info.collectState();
                // The identity is read from stored ids. A missing string id is null, a missing
                // flag is false, and the last argument is always false.
                DeviceIds identity = new DeviceIds(provider.store.getString(DataKey.STRING_ADID, null),
                        provider.store.getString(DataKey.STRING_GAID, null),
                        provider.store.getString(DataKey.STRING_UUID, null),
                        provider.store.getString(DataKey.STRING_IDFA, null),
                        provider.store.getString(DataKey.STRING_IDFV, null),
                        provider.store.getString(DataKey.STRING_IGAW_ID, null),
                        provider.store.getString(DataKey.STRING_DFN_ID, null),
                        provider.store.getBoolean(DataKey.BOOLEAN_AD_ID_OPT_OUT, false),
                        provider.store.getString(DataKey.STRING_DEVICE_ID, null),
                        provider.store.getString(DataKey.STRING_REGISTRATION_ID, null),
                        provider.store.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE, false), false);
                // These are the values saved for the unsynced initialize restart; with nothing
                // saved, both are null.
                String eventDateTime = provider.store.getString(DataKey.STRING_INIT_RESTART_EVENT_DATETIME, null);
                String lastOpenId = provider.store.getString(DataKey.STRING_LAST_OPEN_ID, null);
                String appKey = provider.store.getString(DataKey.STRING_APPKEY, null);
                // STRING_PREV_ID is cleared before the open event payload is built and set to
                // lastOpenId afterwards, so the payload is built while no previous id is stored.
                provider.store.put(new DataUnit(DataKey.STRING_PREV_ID, null, 5,
                        DeleteRestartModelProvider.class.getName(), true));
                JSONObject eventJson = new JSONObject();
                try {
                    // The open event uses lastOpenId as its id, the first argument as in
                    // logPagedEvent, with an empty name and no properties.
                    EventRecord openEvent = new EventRecord(lastOpenId, null, "abx", "", null, 0L, 0L, eventDateTime);
                    CommonModel common = new CommonModelProvider(provider.store, provider.context,
                            provider.info).buildCommon();
                    EventModelProvider eventModelProvider = new EventModelProvider(new UserPropertySnapshotProvider.EmptySnapshotProvider(),
                            provider.store);
                    eventModelProvider.record = openEvent;
                    EventModel event = eventModelProvider.buildEventPayload();
                    eventJson.put("common", common.getJson());
                    eventJson.put("evt", event.getJson());
                    provider.store.put(new DataUnit(DataKey.STRING_PREV_ID, lastOpenId, 5,
                            DeleteRestartModelProvider.class.getName(), true));
                } catch (JSONException e) {
                    ErrorLogger.log(e, true);
                }
                return new DeleteRestartModel(identity, provider.drType, provider.trigger, eventDateTime,
                        eventJson, appKey);
            }
            return provider.buildDeleteRestartModel();
        }
        return new DeleteRestartModelProvider(component, drType, DeleteRestartModel.Trigger.RESTART).buildDeleteRestartModel();
    }

    private void onDeleteUserDataSuccess(ApiConnectionManager.ApiResult response) {
        AbxLog.d("Delete User Data API connect success!!", true);
        stopSdk(true);
    }

    /**
     * A failure still calls stopSdk(false), which stops the SDK locally unless the state is
     * already DELETE_NOT_SYNCED.
     */
    private void onDeleteUserDataFailure(Throwable error) {
        AbxLog.w("Delete User Data API connect failed!!", true);
        stopSdk(false);
    }

    /**
     * Tears down in this order: the in-app DAO executor, the in-app tables, the in-app executor,
     * the activity, the action-history table and executor, the preferences and the network
     * callback. It then writes the stop flags and saves.
     */
    public void stopSdk(boolean isSuccess) {
        // A second failed delete while the state is already DELETE_NOT_SYNCED leaves all state as
        // it is.
        if (SelvedexUtils.getDrState(preferences) == DrState.DELETE_NOT_SYNCED && !isSuccess) {
            AbxLog.e("Delete API failed again!", true);
            return;
        }

        // Read before the preferences are wiped, so they can be written back at the end; otherwise
        // the app key and secret key would be lost with everything else.
        String appkey = preferences.getString(DataKey.STRING_APPKEY, null);
        String secretkey = preferences.getString(DataKey.STRING_SECRETKEY, null);

        InAppMessageDao dao = inAppMessageDao;
        // The DAO's own executor is stopped with interruption first, so its queued tasks are
        // discarded before the tables are dropped.
        dao.executor.shutdownNow();
        String result = "InAppMessage DB is already deleted";
        boolean tablesCleared;
        try {
            dao.deleteAllImageFiles();
            dao.deleteAllInAppMessages();
            tablesCleared = true;
        } catch (Exception e) {
            tablesCleared = false;
        }
        // The five tables are dropped only when both deletes succeeded. Otherwise the log says the
        // database was already deleted, and the tables stay.
        if (tablesCleared) {
            InAppMessageDatabase database = dao.dbHelper;
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            writableDatabase.execSQL(database.inAppMessageTable.dropSql());
            writableDatabase.execSQL(database.imageTable.dropSql());
            writableDatabase.execSQL(database.triggersTable.dropSql());
            writableDatabase.execSQL(database.availableTimeTable.dropSql());
            writableDatabase.execSQL(database.currentFrequencyTable.dropSql());
            result = "InAppMessage Database is deleted";
        }
        AbxLog.d(result, true);

        if (inAppMessageExecutor != null) {
            inAppMessageExecutor.shutdownNow();
        }
        currentActivity = null;

        Objects.requireNonNull(actionHistoryDao);
        try {
            ActionHistoryDbHelper dbHelper = actionHistoryDao.dbHelper;
            SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
            Objects.requireNonNull(dbHelper.schema);
            // The table is dropped by its literal name. finishRestart recreates it with a literal
            // CREATE statement, so the two names must stay the same.
            writableDatabase.execSQL("DROP TABLE IF EXISTS ActionHistory");
            AbxLog.d("ActionHistory Database is deleted", true);
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        if (actionHistoryExecutor != null) {
            actionHistoryExecutor.shutdownNow();
        }
        // The in-memory map is replaced and the storage cleared in one step, instead of removing
        // keys one at a time.
        preferences.entries = new ConcurrentHashMap<>();
        preferences.dirty = false;
        preferences.storage.clear();

        connectivityManager = (ConnectivityManager) context.
                getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        // Unregisters only when registerWifiPing() registered a callback.
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }

        // These puts come after the wipe, so the saved registry holds the stop flags and the two
        // keys written back.
        preferences.put(new DataUnit(DataKey.BOOLEAN_IS_SDK_STOPPED, Boolean.TRUE, 5, RepositoryImpl.class.getName(), true));
        preferences.put(new DataUnit(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, Boolean.valueOf(isSuccess), 5, RepositoryImpl.class.getName(), true));
        preferences.put(new DataUnit(DataKey.STRING_APPKEY, appkey, 5, RepositoryImpl.class.getName(), true));
        preferences.put(new DataUnit(DataKey.STRING_SECRETKEY, secretkey, 5, RepositoryImpl.class.getName(), true));

        preferences.save();
    }

    private void onRestartSuccess(ApiConnectionManager.ApiResult response) {
        AbxLog.d("Restart SDK API connect success!!", true);
        finishRestart(true);
    }

    private void onRestartFailure(Throwable error) {
        AbxLog.w("Restart SDK API connect failed!!", true);
        finishRestart(false);
    }

    /**
     * The counterpart of stopSdk. On success with a non-NORMAL state it recreates the in-app
     * executors and tables and the action-history table and executor. A repeated failure in
     * INIT_RESTART_NOT_SYNCED changes nothing.
     */
    public void finishRestart(boolean isSuccess) {
        if (SelvedexUtils.getDrState(preferences) == DrState.INIT_RESTART_NOT_SYNCED && !isSuccess) {
            AbxLog.e("Initialize restart failed again!", true);
            return;
        }

        if (isSuccess) {
            // The saved event date-time is cleared on success, so a later buildRestartModel reads
            // null for it.
            preferences.put(new DataUnit(DataKey.STRING_INIT_RESTART_EVENT_DATETIME, null, 5, RepositoryImpl.class.getName(), true));

            if (SelvedexUtils.getDrState(preferences) != DrState.NORMAL) {
                InAppMessageDao dao = inAppMessageDao;
                // A new DAO executor replaces the one stopSdk shut down, and it is created before
                // the tables.
                dao.executor = Executors.newSingleThreadExecutor();
                InAppMessageDatabase database = dao.dbHelper;
                SQLiteDatabase writableDatabase = database.getWritableDatabase();
                writableDatabase.execSQL(database.inAppMessageTable.createSql());
                writableDatabase.execSQL(database.imageTable.createSql());
                writableDatabase.execSQL(database.triggersTable.createSql());
                writableDatabase.execSQL(database.availableTimeTable.createSql());
                writableDatabase.execSQL(database.currentFrequencyTable.createSql());
                AbxLog.d("InAppMessage Database is created", true);
                inAppMessageExecutor = Executors.newSingleThreadExecutor();

                Objects.requireNonNull(actionHistoryDao);
                try {
                    ActionHistoryDbHelper dbHelper = actionHistoryDao.dbHelper;
                    SQLiteDatabase historyDatabase = dbHelper.getWritableDatabase();
                    Objects.requireNonNull(dbHelper.schema);
                    // This must create the same ActionHistory table that stopSdk drops by name.
                    historyDatabase.execSQL("CREATE TABLE IF NOT EXISTS ActionHistory (HistoryId TEXT UNIQUE, ActionType TEXT ,TimeStamp INT, StepId TEXT, CycleTime TEXT, Contents TEXT, CampaignRevisionNO INT, CampaignId TEXT, GroupCode TEXT, IsServerSynced INT DEFAULT 0, IsRead INT DEFAULT 0)");
                    AbxLog.d("ActionHistory Database is created", true);
                } catch (Exception e) {
                    AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                }
                actionHistoryExecutor = Executors.newSingleThreadExecutor();
            }
        }

        // Reached on success and on a first failure, so the SDK is marked not stopped in both
        // cases.
        preferences.put(new DataUnit(DataKey.BOOLEAN_IS_SDK_STOPPED,
                Boolean.FALSE, 5, RepositoryImpl.class.getName(), true));
        preferences.put(new DataUnit(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC,
                Boolean.valueOf(!isSuccess), 5, RepositoryImpl.class.getName(), true));

        preferences.save();
    }

    /**
     * Expects a body like {"data":{"dfn_id":"..."}}. A missing data object gives null and a
     * missing key gives an empty string from optString; both are logged and nothing is stored.
     */
    private void onDfnIdSuccess(ApiConnectionManager.ApiResult response) {
        AbxLog.d("DFN-ID API connect success!! " + response.body, true);
        try {
            JSONObject dfnJson = new JSONObject(response.body)
                    .optJSONObject("data");
            String dfnId = dfnJson != null ? dfnJson.optString("dfn_id") : null;
            if (CommonUtils.isNullOrEmpty(dfnId)) {
                AbxLog.e("DFN-ID is null or empty", true);
                return;
            }

            preferences.put(
                    new DataUnit(
                            DataKey.STRING_DFN_ID,
                            dfnId,
                            5,
                            RepositoryImpl.class.getName(),
                            true)
            );

            // Advertising starts only when the stored TV attribution flag equals 1. When the flag
            // is absent, it reads as 0.
            boolean tvActive = preferences.getLong(
                    DataKey.LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE, 0L) == 1L;
            if (tvActive) {
                advertiseDfnId(dfnId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Boolean updateUserProperties(DomainEvent event) {
        // Returns false when no store is available; otherwise it returns what applyChanges
        // returned. The AtomicBoolean lets the lambda set the result.
        AtomicBoolean atomicHasEvent = new AtomicBoolean(false);

        TryCall.attempt(component::getUserPropertyStore)
                .ifPresent(store -> {
                    atomicHasEvent.getAndSet(store.applyChanges(event));
                });

        return atomicHasEvent.get();
    }

    @Override
    public void reloadConfig() {
        // requestAppConfig calls the same loadConfig after it has stored a fresh server response.
        S3ConfigHandler.InstanceHolder.instance.loadConfig((preferences));
    }

    @Override
    public void advertiseDfnId(String userId) {
        // Each call runs on an executor of its own, shut down once its one task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                () -> startBeaconAdvertising(userId)
        );
        executor.shutdown();
    }

    @Override
    public void requestDfnId() {
        CommonModel common = (new CommonModelProvider(preferences, context, deviceInfoProvider))
                .buildCommon();

        // Copies the identity and device info into a new CommonModel stamped with the current UTC
        // time in DB format. A failed request is only logged.
        CommonModel commonModel = new CommonModel(common.identity, common.deviceInfo, CommonUtils.getCurrentUTCInDBFormat());

        RequestBuilder builder = new RequestBuilder(preferences, context)
                .postRequest(commonModel);
        ApiConnectionManager api = new ApiConnectionManager();
        api.parseResponse(builder)
                .onSuccess(this::onDfnIdSuccess)
                .onFailure((error) -> {
                    AbxLog.w("DFN-ID API connect failed!! " + error.getMessage(), true);
                });
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
            actionHistoryExecutor.submit(() -> clearAllActionHistory());
        }
    }

    @Override
    public void deleteAllActionHistory(@Nullable String token,
                                       @Nullable ActionHistoryIdType type,
                                    Completion<Result<Empty>> callback) {
        // type and token may be null; both go unchanged to sendDeleteAllActionHistoryRequest on
        // the executor.
        if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
            actionHistoryExecutor.submit(
                    () -> sendDeleteAllActionHistoryRequest(callback, type, token)
            );
        } else {
            callback.handle(
                    Error.of("actionHistoryExecutor is not available now!")
            );
        }
    }

    @Override
    public void getAllActionHistory(List<String> actionTypes,
                                           Completion<Result<List<ActionHistory>>> completion) {
        // Local read only. The query runs on actionHistoryExecutor, and the completion is called
        // from that thread.
        if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
            actionHistoryExecutor.submit(
                    () -> queryActionHistoriesByTypes(completion, actionTypes)
            );
        } else {
            completion.handle(
                    Error.of("actionHistoryExecutor is not available now!")
            );
        }
    }

    @Override
    public void resetSessionFrequencyCap() {
        if (inAppMessageDao == null) {
            return;
        }
        if (inAppMessageExecutor != null && !inAppMessageExecutor.isShutdown()) {
            inAppMessageExecutor.submit(() -> resetFrequencyCapPerSession());
        }
    }

    /**
     * Dismisses the in-app message dialog shown on this activity.
     */
    @Override
    public void dismissInAppMessage(Activity activity) {
        // The stored reference is dropped whenever one exists, even when the dialog is not showing
        // or belongs to another activity. Only a showing dialog owned by the given activity is
        // dismissed.
        Dialog shownDialog = this.dialog;
        if (shownDialog != null) {
            if (shownDialog.isShowing() && activity != null && activity.equals(this.dialog.getOwnerActivity())) {
                this.dialog.dismiss();
            }
            this.dialog = null;
        }
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        // The DAO is checked before the executor, so a null DAO is reported with its own message.
        if (inAppMessageDao == null) {
            completion.handle(
                    Error.of("InAppMessageDAO is null!"));
            return;
        }
        if (inAppMessageExecutor != null && !inAppMessageExecutor.isShutdown()) {
            inAppMessageExecutor.submit(
                    () -> loadInAppMessages(completion)
            );
        } else {
            completion.handle(
                    Error.of("inAppMessageExecutorService is null or shutdowned")
            );
        }
    }

    @Override
    public void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        // Three checks come before queuing: the in-app flag must be 1 (an absent flag reads as
        // -1), the executor must be live, and an attached activity must not be finishing. The task
        // repeats the activity check because the activity can change before it runs.
        if (preferences.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1L) {
            completion.handle(
                    Error.of("InAppMessage is not active!"));
            return;
        }
        if (inAppMessageExecutor != null && !inAppMessageExecutor.isShutdown()) {
            if (currentActivity != null && (!currentActivity.isFinishing())) {
                inAppMessageExecutor.submit(
                        () -> openInAppMessage(completion, campaignId)
                );
            } else {
                AbxLog.d("InAppMessage:: Can't use current activity!", true);
                completion.handle(
                        Error.of("inAppMessageExecutorService is null or shutdowned")
                );
            }
        } else {
            completion.handle(
                    Error.of("inAppMessageExecutorService is null or shutdowned")
            );
        }
    }

    @Override
    public void triggerInAppMessage(String eventName) {
        if (preferences.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1L) {
            return;
        }
        if (inAppMessageExecutor != null && !inAppMessageExecutor.isShutdown()) {
            if (currentActivity != null && (!currentActivity.isFinishing())) {
                inAppMessageExecutor.submit(
                        () -> showTriggeredInAppMessage(eventName)
                );
                return;
            }
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
        }
    }

    @Override
    public void shutdownInAppMessages() {
        // shutdown, not shutdownNow: tasks already queued still run, while the isShutdown checks
        // refuse new submissions. The DAO's database is closed on the calling thread.
        if (inAppMessageExecutor != null) {
            inAppMessageExecutor.shutdown();
        }
        inAppMessageDao.dbHelper.getWritableDatabase().close();
    }

    @Override
    public void saveBufferedEvents() {
        TryCall.attempt(component::getEventBuffer).ifPresent(EventBuffer::packageAndFlush);
    }

    @Override
    public void sendBufferedEvents() {
        TryCall.attempt(component::getEventBuffer).ifPresent(EventBuffer::uploadIfReady);
    }

    /**
     * This downloads the in-app messages: the request goes to IN_APP_MESSAGE_URL and
     * the response is stored by InAppMessageCallback. It needs the in-app config flag equal to 1.
     */
    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> completion) {
        if (preferences.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1L) {
            completion.handle(
                    Error.of("InAppMessage is not active!"));
            return;
        }
        AbxLog.d("inAppMessageApiConnection start ::: ", true);

        try {
            // The callback receives this repository so it can store the response through
            // inAppMessageDao on inAppMessageExecutor.
            ApiConnectionManager inAppMessageConnection = new ApiConnectionManager(new InAppMessageCallback(this, completion));

            InAppMessageConfig inAppMessageRequest = new InAppMessageBuilder(preferences,
                    context, deviceInfoProvider, component, new JSONArray()).build();

            AbxLog.d("inAppMessageRequest: " + inAppMessageRequest.getJson().toString(4), true);
            AbxLog.d("inAppMessageRequest: " + ApiEndpoints.campaignsUrl, true);

            // The stored in-app token is sent as the Authorization header only when present.
            String inAppMessageToken = preferences.getString(DataKey.STRING_IN_APP_MESSAGE_TOKEN, null);

            HashMap<String, String> headers = new HashMap<>();
            if (inAppMessageToken != null) {
                headers.put("Authorization", inAppMessageToken);
            }

            RequestBuilder builder = new RequestBuilder(preferences, context);
            builder.headers = headers;

            RequestBuilder request = builder.postRequest(inAppMessageRequest);

            // The send runs on inAppMessageExecutor. InAppMessageCallback then submits the insert
            // to the same single-thread executor, so the insert runs after the send task.
            if (inAppMessageExecutor != null && !inAppMessageExecutor.isShutdown()) {
                inAppMessageExecutor.submit(
                        () -> inAppMessageConnection.onSendResult(request)
                );
            } else {
                AbxLog.d("inAppMessageExecutorService is null or shutdowned", true);
                completion.handle(
                        Error.of("inAppMessageExecutorService is null or shutdowned")
                );
            }
        } catch (JSONException e) {
            // Only JSONException is caught here, for example from the pretty-printed log, and the
            // completion receives the exception.
            AbxLog.e("inAppMessageApiConnection Request Error: " + e.getMessage(), true);
            completion.handle(
                    Error.of(e)
            );
        }
    }

    @Override
    public void deleteAllInAppMessageDBContents() {
        if (inAppMessageExecutor != null && !inAppMessageExecutor.isShutdown()) {
            inAppMessageExecutor.submit(() -> clearInAppMessageTables());
        }
    }

    @Override
    public void attachActivity(Activity activity) {
        if (inAppMessageExecutor != null && !inAppMessageExecutor.isShutdown()) {
            inAppMessageExecutor.submit(
                    () -> setActivity(activity)
            );
        }
    }

    @Override
    public void detachActivity(Activity activity) {
        if (inAppMessageExecutor != null && !inAppMessageExecutor.isShutdown()) {
            inAppMessageExecutor.submit(
                    () -> clearCurrentActivity(activity)
            );
        }
    }

    @Override
    public void insertPushData(String pushData) {
        if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
            actionHistoryExecutor.submit(
                    () -> insertPushDataIntoLocalDB(pushData)
            );
        }
    }

    @Override
    public void registerWifiPing() {
        skbRepeater = new PingManager(preferences);
        connectivityManager = (ConnectivityManager) context.
                getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        networkCallback = null;
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();

        networkCallback = createWifiStatusNetworkCallback();

        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    /**
     * onAvailable starts pinging and onLost stops it. onLost requires that skbRepeater was set,
     * which registerWifiPing does before it registers the callback.
     */
    private ConnectivityManager.NetworkCallback createWifiStatusNetworkCallback() {
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                skbRepeater.startPinging();
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                PingManager repeater = skbRepeater;
                Objects.requireNonNull(repeater);
                AbxLog.d("SKB:: Wifi is disconnected! Cancel repeat.", true);
                repeater.stop();
            }
        };
    }

    @Override
    public void getActionHistory(int offset, int limit, List<String> actionTypes,
                                       Completion<Result<List<ActionHistory>>> completion) {
        if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
            actionHistoryExecutor.submit(
                    () -> getActionHistoryPage(completion, offset, limit, actionTypes)
            );
        } else {
            completion.handle(
                    Error.of("actionHistoryExecutor is not available now!")
            );
        }
    }

    @Override
    public void requestActionHistory(@Nullable String token,
                                        ActionHistoryIdType idType,
                                        List<String> actionTypes,
                                        Completion<Result<List<ActionHistory>>> completion) {
        if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
            actionHistoryExecutor.submit(
                    () -> fetchActionHistoryFromServer(idType,
                            actionTypes,
                            token,
                            completion)
            );
        } else {
            completion.handle(
                    Error.of("actionHistoryExecutor is not available now!")
            );
        }
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
            actionHistoryExecutor.submit(
                    () -> clearSyncedActionHistory(completion));
        } else {
            completion.handle(
                    Error.of("actionHistoryExecutor is not available now!")
            );
        }
    }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        // An empty result value means no buffer was found. The completion then gets an error
        // instead of the flush result.
        Optional result = TryCall.attempt(component::getEventBuffer)
                .ifPresent(buffer -> flushEventBuffer(completion, buffer));
        Runnable onMissingBuffer = () -> completion.handle(Error.of("EventBuffer Not Exist"));
        if (result.value == null) {
            onMissingBuffer.run();
        }
    }

    @Override
    public void deleteActionHistory(@Nullable String token, String historyId,
                           long timestamp, Completion<Result<Empty>> completion) {
        if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
            actionHistoryExecutor.submit(
                    () -> deleteActionHistoryEntry(historyId, timestamp, completion, token)
            );
        } else {
            completion.handle(
                    Error.of("actionHistoryExecutor is not available now!")
            );
        }
    }

    /**
     * Requests the app config. Returns without a request when the SDK is stopped or the all-stop
     * flag is set.
     */
    @Override
    public void requestAppConfig() {
        // The empty callback means nothing extra runs when the SDK is stopped; a true return ends
        // the method.
        if (SelvedexUtils.handleSdkStopped(preferences, () -> {
        })) {
            return;
        }
        if (SelvedexUtils.isAllStopped(preferences)) {
            AbxLog.d("SELVEDEX ALL STOP :: don't synchronize with server", false);
            return;
        }
        AbxLog.d("Trying to get application settings..", false);
        AbxLog.d("requestAppConfig API called!", true);
        try {
            // The callback updates both the handler's fields and the registry for each key present
            // in the body.
            ApiConnectionManager connection = new ApiConnectionManager(new ApiConnectionManager.ConnectionCallback() {
                @Override
                public void onFailure(int responseCode) {
                    AbxLog.w("AppSyncConfig Failed : Can not get S3 config.json file....  responseCode : " + responseCode, true);
                }

                @Override
                public void onResponse(String body, int responseCode) {
                    AbxLog.d("App-Config : connectSuccess ! : " + body, true);
                    S3ConfigHandler handler = S3ConfigHandler.InstanceHolder.instance;
                    DataRegistry registry = RepositoryImpl.this.preferences;
                    try {
                        if (!CommonUtils.isNullOrEmpty(body)) {
                            JSONObject config = new JSONObject(body);
                            // getHashedValue returns -1 when a key is missing, and a missing key leaves
                            // the stored value unchanged. The colour keys are the server's field
                            // names.
                            int pause = handler.getHashedValue(config, "red");
                            if (pause != -1) {
                                // Any value other than 1 clears the pause flag; for example, 0
                                // unpauses.
                                handler.selvedexPaused = pause == 1;
                                registry.put(new DataUnit(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE,
                                        Long.valueOf(pause), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SELVEDEX PAUSE : " + handler.selvedexPaused, true);
                            }
                            int allStop = handler.getHashedValue(config, "blue");
                            if (allStop != -1) {
                                boolean stopped;
                                // An all-stop of 1 also forces the pause flag and stores 1 under
                                // the pause key. A value of 0 clears all-stop and leaves pause as
                                // set above.
                                if (allStop == 1) {
                                    stopped = true;
                                } else {
                                    stopped = false;
                                }
                                handler.selvedexAllStopped = stopped;
                                if (stopped) {
                                    handler.selvedexPaused = true;
                                    registry.put(new DataUnit(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE,
                                            Long.valueOf(allStop), 5, S3ConfigHandler.class.getName(), true));
                                }
                                registry.put(new DataUnit(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP,
                                        Long.valueOf(allStop), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SELVEDEX ALL STOP : " + handler.selvedexAllStopped, true);
                            }
                            int scanPeriod = handler.getHashedValue(config, "pink");
                            if (scanPeriod != -1) {
                                // Both scan values are stored, and only a deprecation notice is
                                // logged for them.
                                registry.put(new DataUnit(DataKey.LONG_S3_CONFIG_APP_SCAN_PERIOD,
                                        Long.valueOf(scanPeriod), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
                            }
                            int scanStop = handler.getHashedValue(config, "yellow");
                            if (scanStop != -1) {
                                registry.put(new DataUnit(DataKey.LONG_S3_CONFIG_APP_SCAN_STOP,
                                        Long.valueOf(scanStop), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
                            }
                            int propertyKeyMax = handler.getHashedValue(config, "green");
                            if (propertyKeyMax != -1) {
                                handler.propertyMaxSize = propertyKeyMax;
                                registry.put(new DataUnit(DataKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX,
                                        Long.valueOf(propertyKeyMax), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::PROPERTY MAX SIZE : " + handler.propertyMaxSize, true);
                            }
                            // The block list is used only when it is a JSON array; any other type
                            // is ignored and the stored list stays.
                            if (config.has("white") && config.get("white") instanceof JSONArray) {
                                JSONArray blockedList = handler.blockedEvents = (JSONArray) config.get("white");
                                registry.put(new DataUnit(DataKey.STRING_S3_CONFIG_BLOCKED_EVTLIST,
                                        blockedList.toString(), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::BANNED LIST : " + handler.blockedEvents.toString(), true);
                            }
                            if (config.has("beige") && config.get("beige") instanceof String) {
                                String message;
                                // skIpPort is assigned before the length test, so a value whose
                                // length is not 17 is kept in the handler but not stored in the
                                // registry.
                                if ((handler.skIpPort = (String) config.get("beige")).length() != 17) {
                                    message = "CONFIG::SK IP PORT : Wrong SK_IP_PORT!!";
                                } else {
                                    registry.put(new DataUnit(DataKey.STRING_S3_CONFIG_SK_IP_PORT, handler.skIpPort,
                                            5, S3ConfigHandler.class.getName(), true));
                                    message = "CONFIG::SK IP PORT : " + handler.skIpPort;
                                }
                                AbxLog.d(message, true);
                            }
                            int pingVersion = handler.getHashedValue(config, "brown");
                            if (pingVersion != -1) {
                                handler.skPingVersion = pingVersion;
                                registry.put(new DataUnit(DataKey.INT_S3_CONFIG_SK_PING_VERSION,
                                        Integer.valueOf(pingVersion), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SK PING VER : " + handler.skPingVersion, true);
                            }
                            int pingPeriod = handler.getHashedValue(config, "ivory");
                            if (pingPeriod != -1) {
                                // Seconds are converted to milliseconds for the handler, for
                                // example 30 becomes 30000, while the registry keeps the seconds.
                                handler.skPingPeriodMillis = pingPeriod * 1000;
                                registry.put(new DataUnit(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND,
                                        Integer.valueOf(pingPeriod), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SK PING PERIOD SEC : " + handler.skPingPeriodMillis / 1000, true);
                            }
                            int inAppMessageActive = handler.getHashedValue(config, "purple");
                            if (inAppMessageActive != -1) {
                                handler.inAppMessageActive = inAppMessageActive == 1;
                                registry.put(new DataUnit(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE,
                                        Long.valueOf(inAppMessageActive), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::InAppMessage Active : " + handler.inAppMessageActive, true);
                            }
                            // eventSamplings is stored as its JSON string only when it is an
                            // object.
                            if (config.optJSONObject("eventSamplings") != null) {
                                JSONObject eventSamplings = config.getJSONObject("eventSamplings");
                                registry.put(new DataUnit(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA,
                                        eventSamplings.toString(), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::EVENT SAMPLING FILTER : " + eventSamplings.toString(), true);
                            }
                            int tvAttributionActive = handler.getHashedValue(config, "gray");
                            if (tvAttributionActive != -1) {
                                handler.tvAttributionActive = tvAttributionActive == 1;
                                registry.put(new DataUnit(DataKey.LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE,
                                        Long.valueOf(tvAttributionActive), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::TVAttribution Active : " + handler.tvAttributionActive, true);
                            }
                            // Reached only when the body is non-empty and every key was read
                            // without a JSON error.
                            registry.save();
                        }
                    } catch (JSONException e) {
                        AbxLog.d("CONFIG : The format received from server is not valid. Can't create new JSONObject.",
                                true);
                        AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                    }
                    // Runs after parsing in all cases, even for an empty or invalid body, so
                    // loadConfig sees the registry as it is at this point.
                    S3ConfigHandler.InstanceHolder.instance.loadConfig(RepositoryImpl.this.preferences);
                }
            });
            // The URL comes from formatting the template with the stored app key, and the request
            // is a GET with no body.
            String appKey = preferences.getString(DataKey.STRING_APPKEY, null);
            String url = String.format(ApiEndpoints.configUrlTemplate, appKey);
            RequestBuilder request = new RequestBuilder(preferences, context);
            request.url = url;
            request.method = RequestBuilder.Method.GET;
            connection.onSendResult(request);
        } catch (Exception e) {
            // Any exception while building or sending is logged and goes no further.
            AbxLog.e("API Error: " + e.getMessage(), false);
        }
    }

    /**
     * Sends the GDPR forget-me request.
     */
    @Override
    public void sendGdprForgetMe() {
        try {
            // Both outcomes mark forget-me as 1 locally; only the server-sync flag differs, 1
            // after a response and 0 after a failure. getClass() here gives the anonymous
            // callback's class.
            ApiConnectionManager connection = new ApiConnectionManager(new ApiConnectionManager.ConnectionCallback() {
                @Override
                public void onFailure(int responseCode) {
                    AbxLog.d("GDPR connect failed!! responseCode : " + responseCode, true);
                    RepositoryImpl.this.preferences.put(new DataUnit(DataKey.LONG_GDPR_FORGETME, Long.valueOf(1L), 5,
                            getClass().getName(), true));
                    RepositoryImpl.this.preferences.put(new DataUnit(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC,
                            Long.valueOf(0L), 5, getClass().getName(), true));
                }

                @Override
                public void onResponse(String body, int responseCode) {
                    AbxLog.d("GDPR connect success!!", true);
                    Long forgetMe = Long.valueOf(1L);
                    RepositoryImpl.this.preferences.put(new DataUnit(DataKey.LONG_GDPR_FORGETME, forgetMe,
                            5, getClass().getName(), true));
                    RepositoryImpl.this.preferences.put(new DataUnit(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC, forgetMe, 5,
                            getClass().getName(), true));
                }
            });
            ErasureRequest erasureRequest = new ErasureModelProvider(preferences).buildErasureRequest();
            AbxLog.d("GDPRModel : " + erasureRequest.getJson().toString(4), true);
            connection.onSendResult(new RequestBuilder(preferences, context).postRequest(erasureRequest));
        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
            AbxLog.e("GDPR Request Error: " + e.getMessage(), true);
        }
        // Saves even when building or sending threw.
        preferences.save();
    }

    /**
     * Puts the built payload in the reference so that createEventModel can return it from outside
     * the lambda.
     */
    private void buildEventModel(EventRecord eventRecord,
                                 AtomicReference<EventModel> reference,
                                 UserPropertyStore properties) {
        EventModelProvider provider = new EventModelProvider(properties, preferences);
        provider.record = eventRecord;
        reference.getAndSet(provider.buildEventPayload());
    }

    /**
     * Returns null when no user property store is available; logEvent and logPagedEvent check for
     * that.
     */
    public EventModel createEventModel(EventRecord eventRecord) {
        AtomicReference<EventModel> atomicEvent = new AtomicReference<>();

        TryCall.attempt(component::getUserPropertyStore)
                .ifPresent(properties -> buildEventModel(eventRecord, atomicEvent, properties));

        return atomicEvent.get();
    }

    /**
     * Runs on inAppMessageExecutor. The ConfigState flag keeps a second message from opening while
     * one is shown. Orientation selects the variant: a landscape activity asks the DAO for the
     * landscape form.
     */
    private void openInAppMessage(Completion<Result<Empty>> completion, String campaignId) {
        String errorMessage;
        boolean isPortrait;

        if (currentActivity != null && (!currentActivity.isFinishing())) {
            if (!ConfigState.Holder.INSTANCE.inAppMessageShown.get()) {
                try {
                    isPortrait = (currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
                    DfnInAppMessage dfnInAppMessage
                            = inAppMessageDao.getInAppMessage(campaignId, isPortrait);
                    if (dfnInAppMessage == null) {
                        completion.handle(
                                Error.of("InAppMessage is null."));
                        return;
                    }

                    // setDialog receives the dialog, and success is reported after show returns.
                    viewFactorySelector
                            .select(dfnInAppMessage)
                            .show(currentActivity, dfnInAppMessage, this::setDialog);

                    completion.handle(
                            Success.empty());
                } catch (NullPointerException exception) {
                    AbxLog.e("openInAppMessage: NullPointerException" + Arrays.toString(exception.getStackTrace()), true);
                    completion.handle(
                            Error.of(exception));
                }
                return;
            } else {
                errorMessage = "InAppMessage already shown";
            }
        } else {
            errorMessage = "InAppMessage:: Can't use current activity!";
        }

        AbxLog.d(errorMessage, true);
        completion.handle(
                Error.of(errorMessage));
    }

    /**
     * Looks the message up by event name. A missing message and every refusal are only logged,
     * since there is no completion.
     */
    private void showTriggeredInAppMessage(String eventName) {
        String errorMessage;
        boolean isPortrait;

        if (currentActivity != null && (!currentActivity.isFinishing())) {
            if (!ConfigState.Holder.INSTANCE.inAppMessageShown.get()) {
                try {
                    isPortrait = (currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
                    DfnInAppMessage dfnInAppMessage
                            = inAppMessageDao.getInAppMessageByEventName(eventName, isPortrait);
                    if (dfnInAppMessage != null) {
                        viewFactorySelector
                                .select(dfnInAppMessage)
                                .show(currentActivity, dfnInAppMessage, this::updateDialog);
                    }
                } catch (NullPointerException exception) {
                    AbxLog.e("triggerInAppMessage: nullpointerException" + Arrays.toString(exception.getStackTrace()), true);
                }
                return;
            } else {
                errorMessage = "InAppMessage already shown";
            }
        } else {
            errorMessage = "InAppMessage:: Can't use current activity!";
        }

        AbxLog.d(errorMessage, true);
    }

    private void insertPushDataIntoLocalDB(String body) {
        Objects.requireNonNull(actionHistoryDao);
        try {
            JSONObject jsonResult = new JSONObject(body);
            // custom_alert is required; without it getJSONObject throws, and nothing is inserted.
            JSONObject customAlert = jsonResult.getJSONObject("custom_alert");
            String lang = CommonUtils.getLanguage(actionHistoryDao
                    .context);
            JSONObject languageResult;
            // Language fallback: the full language code, then its first two characters, then the
            // top-level alert, else an empty object that yields empty strings. For example, lang
            // "en_US" with only "en" in custom_alert picks "en".
            if (customAlert.has(lang)) {
                languageResult = customAlert.getJSONObject(lang);
            } else if (customAlert.has(lang.substring(0, 2))) {
                languageResult = customAlert.getJSONObject(lang.substring(0, 2));
            } else if (jsonResult.has("alert")) {
                languageResult = jsonResult.getJSONObject("alert");
            } else {
                languageResult = new JSONObject();
            }

            String title = languageResult.optString("title");
            String alertBody = languageResult.optString("body");
            String img = languageResult.optString("img");
            String largeIcon = languageResult.optString("large_icon");
            String bigTextTitle = languageResult.optString("big_text_title");
            String bigTextBody = languageResult.optString("big_text_body");
            String summaryText = languageResult.optString("summary_text");
            String groupcode = jsonResult.optString("abx:gf:campaign_id");
            String stepId = jsonResult.optString("abx:gf:step_id");
            String cycleTime = jsonResult.optString("abx:gf:cycle_time");
            long timeStamp = jsonResult.optLong("notification_id");
            // The history id is PUSH_ANDROID:: followed by notification_id, for example
            // PUSH_ANDROID::1234 for id 1234. A missing id gives 0.
            String historyId = "PUSH_ANDROID::" + timeStamp;
            int revision = jsonResult.optInt("abx:gf:campaign_revision_no");
            JSONObject deepLinkJson = jsonResult.optJSONObject("deep_link_json");
            String deepLinkUrl = jsonResult.optString("deep_link_url");

            // The row's time is the insert time; notification_id goes into the content instead.
            long time = System.currentTimeMillis();

            ActionContent actionContent = new ActionContent(
                    timeStamp,
                    title,
                    null, alertBody, bigTextTitle, bigTextBody,
                    summaryText, largeIcon, img, deepLinkJson, deepLinkUrl, false, null,
                    new ArrayList<>());
            actionHistoryDao.dbHelper.insertActionHistory(historyId,
                    "PUSH_ANDROID",
                    actionContent.getJson().toString(),
                    time,
                    groupcode,
                    revision,
                    stepId,
                    cycleTime,
                    "",
                    false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The local row is deleted first, and a failure there reports SQLITE_QUERY_ERROR with no
     * server call. The remote delete identifies the row by history id and timestamp.
     */
    private void deleteActionHistoryEntry(String historyId,
                                          long timestamp,
                                          Completion<Result<Empty>> completion,
                                          String token) {
        Objects.requireNonNull(actionHistoryDao);
        Result<Empty> deleteResult;
        try {
            actionHistoryDao.dbHelper.deleteActionHistory(historyId, timestamp);
            deleteResult = Success.empty();
        } catch (Exception e) {
            deleteResult = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        if (!deleteResult.isSucceeded()) {
            completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
            return;
        }
        ActionHistoryDeleteRequest deleteRequest = null;
        try {
            deleteRequest = (
                    new ActionHistoryProvider(
                            preferences, context, deviceInfoProvider, component, null, historyId, timestamp))
                    .buildModel();
        } catch (Exception e) {
            completion.handle(Error.of(e));
            return;
        }
        if (deleteRequest == null) {
            completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        if (token != null) {
            headers.put("Authorization", token);
        }
        try {
            AbxLog.d(deleteRequest.getJson().toString(4), true);
            AbxLog.d(deleteRequest.getUrl(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBuilder builder = new RequestBuilder(preferences, context);
        builder.headers = headers;
        RequestBuilder request = builder.deleteRequest(deleteRequest);

        ApiConnectionManager connection = new ApiConnectionManager();
        connection.parseResponse(request)
                .onSuccess(response -> {
                    handleDeleteActionHistoryEntrySuccess(completion, response);
                })
                .onFailure(error -> {
                    handleDeleteActionHistoryEntryFailure(completion, error);
                });
    }

    private static void handleDeleteActionHistoryEntrySuccess(Completion<Result<Empty>> callback,
                                                              ApiConnectionManager.ApiResult response) {
        AbxLog.d("deleteAllActionHistory connect success!!", true);
        callback.handle(Success.empty());
    }

    private static void handleDeleteActionHistoryEntryFailure(Completion<Result<Empty>> callback,
                                                              Throwable error) {
        AbxLog.d("deleteAllActionHistory connect failed!!", true);
        callback.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
    }

    /**
     * Reads every InAppMessage row with no filter or order, and adds image info for both
     * orientations and the triggers. Any exception returns Error, with no partial list.
     */
    private void loadInAppMessages(Completion<Result<List<DfnInAppMessage>>> completion) {
        InAppMessageDao dao = inAppMessageDao;
        Objects.requireNonNull(dao);
        List<DfnInAppMessage> messages = new ArrayList<>();
        Result<List<DfnInAppMessage>> result;
        try {
            Cursor cursor = dao.dbHelper.getReadableDatabase()
                    .query("InAppMessage",
                            new String[]{"CampaignId", "PortraitAvailable", "LandscapeAvailable", "TimezoneOffset",
                                    "TimezoneType", "Type", "Layout", "html", "BgStyleBgColor", "BgStyleOverlayColor", "ContentsText",
                                    "ContentsButtons", "DefaultCloseButtonColor", "DefaultCloseButtonBgColor", "StickyBannerOption",
                                    "ScrollableImageOption", "StartDateTime", "EndDateTime", "ExternalAttr", "ExtConfig"}, null, null,
                            null, null, null);
            while (cursor.moveToNext()) {
                String campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
                HashMap<String, Object> portraitImage = dao.getImageInfo(campaignId, "portrait", false);
                HashMap<String, Object> landscapeImage = dao.getImageInfo(campaignId, "landscape", false);
                // The click action comes only from the portrait image info. A missing image gives
                // null fields, not an error.
                String clickAction = portraitImage != null ? (String) portraitImage.get("clickAction") : null;
                DfnInAppMessage message = new DfnInAppMessage(campaignId, cursor.getString(cursor.getColumnIndex("Type")),
                        cursor.getString(cursor.getColumnIndex("Layout")),
                        portraitImage == null ? null : (Bitmap) portraitImage.get("imageBitmap"),
                        portraitImage == null ? null : (String) portraitImage.get("imageURL"),
                        portraitImage == null ? null : (Boolean) portraitImage.get("isDownLoaded"),
                        landscapeImage == null ? null : (Bitmap) landscapeImage.get("imageBitmap"),
                        landscapeImage == null ? null : (String) landscapeImage.get("imageURL"),
                        landscapeImage == null ? null : (Boolean) landscapeImage.get("isDownLoaded"), clickAction,
                        cursor.getString(cursor.getColumnIndex("BgStyleBgColor")),
                        cursor.getString(cursor.getColumnIndex("BgStyleOverlayColor")),
                        cursor.getString(cursor.getColumnIndex("ContentsText")),
                        cursor.getString(cursor.getColumnIndex("ContentsButtons")),
                        cursor.getString(cursor.getColumnIndex("DefaultCloseButtonColor")),
                        cursor.getString(cursor.getColumnIndex("DefaultCloseButtonBgColor")),
                        cursor.getString(cursor.getColumnIndex("StickyBannerOption")),
                        cursor.getString(cursor.getColumnIndex("ScrollableImageOption")),
                        cursor.getLong(cursor.getColumnIndex("StartDateTime")),
                        cursor.getLong(cursor.getColumnIndex("EndDateTime")),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("ExternalAttr"))),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("ExtConfig"))),
                        dao.getTriggers(campaignId));
                messages.add(message);
            }
            cursor.close();
            result = Success.of(messages);
        } catch (Exception e) {
            result = Error.of(e);
        }
        completion.handle(result);
    }

    /**
     * Compares by reference, so a late detach of an older activity does not clear a newer one
     * already attached.
     */
    public void clearCurrentActivity(Activity activity) {
        if (this.currentActivity == activity) {
            this.currentActivity = null;
        }
    }

    /**
     * Passed to show as the receiver of the created dialog; dismissInAppMessage later reads it.
     */
    private void setDialog(InAppDialog inAppDialog) {
        dialog = inAppDialog;
    }

    private void setActivity(Activity activity) {
        currentActivity = activity;
    }

    private void updateDialog(InAppDialog inAppDialog) {
        dialog = inAppDialog;
    }

    /**
     * A flush is forced only for end_session while offline and while no flush is in progress; an
     * end_session sent with no network is packaged at once.
     */
    private void flushOnEndSession(EventRecord eventRecord, Context currentContext) {
        boolean forceFlush = !SelvedexUtils.isNetworkConnected(currentContext) && !ConfigState.Holder.INSTANCE.flushing.get() && eventRecord.name.equals("end_session");
        if (forceFlush) {
            saveBufferedEvents();
        }
    }

    /**
     * Runs on actionHistoryExecutor and passes the DAO result unchanged.
     */
    private void clearSyncedActionHistory(Completion<Result<Empty>> completion) {
        completion.handle(actionHistoryDao.clearSyncedActions());
    }

    /**
     * The where clause "1" deletes every row, and the count is logged. The outcome is only logged
     * and never reported to a caller.
     */
    private void clearAllActionHistory() {
        Objects.requireNonNull(actionHistoryDao);
        Result<Empty> result;
        try {
            AbxLog.d("clearAllActionHistoryInLocalDB: Deleted row count = "
                    + actionHistoryDao.dbHelper.getWritableDatabase().delete("ActionHistory", "1", null), true);
            result = Success.empty();
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        result
                .onSuccess(ignore ->
                        AbxLog.d("clearAllActionHistoryInLocalDB onSuccess!", true))
                .onFailure((error) ->
                        AbxLog.d("clearAllActionHistoryInLocalDB onFailure: " + error.getMessage(), true));
    }

    /**
     * Clears messages, image files and Image rows, triggers, available times and CurrentFrequency
     * rows. It then sets the expiry minutes to 0 and removes the stored checksum. Any exception
     * stops the remaining steps and is only printed.
     */
    private void clearInAppMessageTables() {
        InAppMessageDao dao = inAppMessageDao;
        Objects.requireNonNull(dao);
        try {
            dao.deleteAllInAppMessages();
            dao.deleteAllImageFiles();
            AbxLog.d("deleteAllImageTable: Deleted row count = "
                    + dao.dbHelper.getWritableDatabase().delete("Image", null, null), true);
            dao.deleteAllTriggers();
            dao.deleteAllAvailableTimes();
            AbxLog.d("deleteAllCurrentFrequencyCapTable: Deleted row count = "
                    + dao.dbHelper.getWritableDatabase().delete("CurrentFrequency", null, null), true);
            dao.dataRegistry.put(new DataUnit(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, Integer.valueOf(0),
                    5, InAppMessageDao.class.getName(), true));
            dao.dataRegistry.put(new DataUnit(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, null, 5,
                    InAppMessageDao.class.getName(), true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on inAppMessageExecutor. A null where clause updates every CurrentFrequency row.
     */
    private void resetFrequencyCapPerSession() {
        SQLiteDatabase db = inAppMessageDao.dbHelper.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put("CurrentFrequencyCapPerSession", Integer.valueOf(0));
        int result = db.update("CurrentFrequency", content, null, null);
        String resultQueryMessage;
        if (result == -1) {
            resultQueryMessage = "resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession Fail!";
        } else {
            resultQueryMessage = "resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession SUCCESS";
        }
        AbxLog.d(resultQueryMessage, true);
    }
}
