/*
 * Declares the operations an SDK state provides, and DisabledSdk implements every one of them.
 * Most operations report their outcome through a Completion that receives a Result. initialize,
 * restartSDK and deleteUserDataAndStopSDK instead return a Result directly, and
 * saveUserPropertyWithoutEvent returns a Boolean. The methods cover activity lifecycle, event
 * logging, user properties, local and server action history, in-app messages, deeplinks and push
 * data.
 */
package io.selvedex.sdk.state;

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

public interface SdkState {
    /**
     * The outcome is passed to completion instead of being returned; DisabledSdk calls it with an
     * Error before the method returns.
     */
    void flushAllEvents(Completion<Result<Empty>> completion);

    void onPause();

    void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion);

    void onCommandCompleted();

    Result<String> initialize(Context context, String appKey, String secretKey);

    /**
     * DisabledSdk forwards this argument to requestRestart.
     */
    Result<Empty> restartSDK(String appKey);

    /**
     * Returns a boxed Boolean, so an implementation may return null, as DisabledSdk does, and
     * callers must check before unboxing.
     */
    Boolean saveUserPropertyWithoutEvent(DomainEvent event);

    void clearAllActionHistoryInLocalDB();

    /**
     * offset and limit select one page of the stored action history.
     */
    void getActionHistory(int offset, int limit, List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completion);

    void onResume(Activity activity);

    void deeplinkWithIntent(Intent intent);

    void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion);

    void putDataRegistry(DataUnit dataunit);

    void logEvent(EventRecord eventRecord);

    void openInAppMessage(String campaignId, Completion<Result<Empty>> completion);

    /**
     * Here both token and idType are marked nullable, while fetchActionHistoryFromServer allows
     * only a null token.
     */
    void deleteAllActionHistory(@Nullable String token, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion);

    void fetchActionHistoryFromServer(@Nullable String token, ActionHistoryIdType idType, List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completion);

    void deleteActionHistory(@Nullable String token, String historyId, long timestamp, Completion<Result<Empty>> completion);

    /**
     * One event is logged per page, all under eventName.
     */
    void logSameEventWithPaging(String eventName, List<JSONObject> events);

    void getAllActionHistory(List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completion);

    void deleteAllInAppMessageDBContents();

    void deeplink(Activity activity);

    void fetchInAppMessage(Completion<Result<Empty>> completion);

    void saveUserProperty(DomainEvent event);

    void insertPushData(String data);

    /**
     * DisabledSdk forwards this argument to requestDeleteUserData.
     */
    Result<Empty> deleteUserDataAndStopSDK(String appKey);
}
