package io.selvedex.sdk.api;

import android.app.Activity;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DomainEvent;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.EventRecord;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Public SDK operations. Most report results through a Completion callback instead of returning
 * them.
 */
public interface SdkApi {
    /**
     * Returns a Result at once instead of a callback, unlike deleteActionHistory.
     */
    Result<Empty> requestRestart(String drType);

    Result<Empty> requestDeleteUserData(String drType);

    void reloadConfig();

    void requestDfnId();

    /**
     * Saves the buffered events instead of sending them.
     */
    void saveBufferedEvents();

    void logEvent(EventRecord record);

    /**
     * Returns a boxed Boolean, so callers should allow for null.
     */
    Boolean updateUserProperties(DomainEvent event);

    /**
     * token may be null; timestamp is passed along with the historyId.
     */
    void deleteActionHistory(@Nullable String token, String historyId, long timestamp, Completion<Result<Empty>> completionHandler);

    void openInAppMessage(String campaignId, Completion<Result<Empty>> completionHandler);

    void advertiseDfnId(String dfnId);

    void logPagedEvent(String eventName, List<JSONObject> pages);

    void clearAllActionHistoryInLocalDB();

    void triggerInAppMessage(String event);

    void registerWifiPing();

    void shutdownInAppMessages();

    void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completionHandler);

    void resetSessionFrequencyCap();

    void getAllActionHistory(List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completionHandler);

    /**
     * Both token and idType may be null, unlike requestActionHistory, where idType is
     * required.
     */
    void deleteAllActionHistory(@Nullable String token, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completionHandler);

    void requestActionHistory(@Nullable String token, ActionHistoryIdType idType, List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completionHandler);

    /**
     * offset and limit select one slice of the history list.
     */
    void getActionHistory(int offset, int limit, List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completionHandler);

    void flushAllEvents(Completion<Result<Empty>> completionHandler);

    void requestAppConfig();

    void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completionHandler);

    void fetchInAppMessage(Completion<Result<Empty>> completionHandler);

    void dismissInAppMessage(Activity activity);

    void detachActivity(Activity activity);

    void insertPushData(String data);

    void attachActivity(Activity activity);

    void deleteAllInAppMessageDBContents();

    void sendGdprForgetMe();

    /**
     * Starts the upload timer and uploads the queued packages once there are enough.
     */
    void sendBufferedEvents();
}
