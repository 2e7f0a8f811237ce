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
     * Returns a Result at once instead of a callback, unlike trackEvent.
     */
    Result<Empty> sendSingleEvent(String eventName);

    Result<Empty> registerDevice(String payloadStr);

    void shutdown();

    void start();

    /**
     * Saves the buffered events instead of sending them.
     */
    void refreshConfig2();

    void logEvent(EventRecord record);

    /**
     * Returns a boxed Boolean, so callers should allow for null.
     */
    Boolean checkCondition(DomainEvent event);

    /**
     * userId may be null; eventTimestamp is passed along with the payload.
     */
    void trackEvent(@Nullable String userId, String payload, long eventTimestamp, Completion<Result<Empty>> completionHandler);

    void sendDeeplinkRequest(String deeplinkUrl, Completion<Result<Empty>> completionHandler);

    void setUserId(String userId);

    void logPagedEvent(String payloadStr, List<JSONObject> events);

    void flush();

    void triggerInAppMessage(String userId);

    void resume();

    void pause();

    void fetchInAppMessages(Completion<Result<List<DfnInAppMessage>>> completionHandler);

    void refreshConfig();

    void fetchActionHistoryByIdList(List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completionHandler);

    /**
     * Both userId and idType may be null, unlike fetchActionHistoryByIds, where idType is
     * required.
     */
    void deleteActionHistory(@Nullable String userId, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completionHandler);

    void fetchActionHistoryByIds(@Nullable String userId, ActionHistoryIdType idType, List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completionHandler);

    /**
     * page and size select one slice of the history list.
     */
    void fetchActionHistoryPage(int page, int size, List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completionHandler);

    void fetchSdkStatus(Completion<Result<Empty>> completionHandler);

    void reset();

    void fetchUserIds(Completion<Result<Empty>> completionHandler);

    void requestGdprDeletion(Completion<Result<Empty>> completionHandler);

    void showInAppMessage(Activity activity);

    void hideInAppMessage(Activity activity);

    void setPushToken(String payloadStr);

    void showCampaign(Activity activity);

    void clearCache();

    void enableLogging();

    /**
     * Starts the upload timer and uploads the queued packages once there are enough.
     */
    void sendBufferedEvents();
}
