package io.selvedex.sdk.disabled;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.data.DataUnit;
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
 * Operations an SDK state must provide; DisabledSdk is one such state and turns most of them into
 * a warning or an Error result.
 */
public interface SdkApi {
    void sync(Completion<Result<Empty>> completion);

    void flushEvents();

    void logout(Completion<Result<Empty>> completion);

    void shutdown();

    Result<String> queryString(Context context, String key, String defaultValue);

    /**
     * DisabledSdk sends this argument as a key for a single event rather than as a user id.
     */
    Result<Empty> restart(String userId);

    /**
     * Result may be null; DisabledSdk returns null.
     */
    Boolean checkState(DomainEvent event);

    void initialize();

    /**
     * DisabledSdk names these two ints offset and limit, in the same order.
     */
    void fetchActionHistory(int size, int index, List<String> properties, Completion<Result<List<ActionHistory>>> completion);

    void onActivity(Activity activity);

    void handleIntent(Intent intent);

    void fetchInAppMessages(Completion<Result<List<DfnInAppMessage>>> completion);

    void registerListener(DataUnit dataunit);

    void setOptions(EventRecord eventRecord);

    void setUserId(String userId, Completion<Result<Empty>> completion);

    void removeActionHistory(@Nullable String intervention, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion);

    void getActionHistory(@Nullable String intervention, ActionHistoryIdType idType, List<String> properties, Completion<Result<List<ActionHistory>>> completion);

    void recordEvent(@Nullable String intervention, String name, long value, Completion<Result<Empty>> completion);

    /**
     * DisabledSdk names the first argument intervention.
     */
    void trackEvents(String name, List<JSONObject> events);

    void fetchActionHistoryList(List<String> interventions, Completion<Result<List<ActionHistory>>> completion);

    void stop();

    void detachActivity(Activity activity);

    void resetData(Completion<Result<Empty>> completion);

    void setState(DomainEvent event);

    void setDeviceToken(String token);

    /**
     * DisabledSdk forwards this argument to registerDevice.
     */
    Result<Empty> deleteUserData(String userId);
}
