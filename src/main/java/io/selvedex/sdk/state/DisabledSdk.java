/*
 * Implements SdkState for an SDK that has been switched off, so apart from the two calls handed to
 * the SdkApi delegate, each method only logs the same warning text through AbxLog.w. Methods with
 * a direct return give back an Error result or null. Methods that take a Completion invoke it
 * once, on the calling thread, with an Error built from that same text. The delegate, supplied at
 * construction, is the only state held and is read only by restartSDK and
 * deleteUserDataAndStopSDK, so whoever builds this object decides where those two requests go.
 */
package io.selvedex.sdk.state;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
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
 * Disabled 상태의 SDK. restart 와 deleteUserData 외의 호출은 경고만 남기고 오류를 돌려준다.
 */
public class DisabledSdk implements SdkState {
    /**
     * Target for the two calls that still work here, restartSDK and deleteUserDataAndStopSDK; no
     * other method reads it.
     */
    public final io.selvedex.sdk.api.SdkApi delegate;

    /**
     * Logs the given reason at debug level inside a fixed message, then keeps the delegate; reason
     * is only concatenated into that log, so a null reason shows up as the text null.
     */
    public DisabledSdk(String reason, io.selvedex.sdk.api.SdkApi delegate) {
        AbxLog.d("ABX SDK\uac00 Disabled \ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uc774\uc720\ub294 = " + reason, true);
        this.delegate = delegate;
    }

    /**
     * Returns an Error result; the keys are neither checked nor stored, so a caller must check
     * the result itself.
     */
    @Override
    public Result<String> initialize(Context context, String appKey, String secretKey) {
        // The same text is both logged as a warning and wrapped in the returned Error, so the log
        // line and the caller's error message match.
        final String errorMessage = "Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
        AbxLog.w(errorMessage, true);
        return io.selvedex.sdk.domain.model.Error.of(errorMessage);
    }

    /**
     * Passes the key straight to requestRestart and returns that result unchanged; one of only
     * two ways out of the disabled state shown here.
     */
    @Override
    public Result<Empty> restartSDK(String key) {
        // Unlike the other methods, this one logs at debug level instead of issuing the warning.
        AbxLog.d("Restart SDK api called!", true);
        return delegate.requestRestart(key);
    }

    /**
     * The event is ignored and null is returned instead of a Boolean value, so a caller that
     * unboxes the result to boolean gets a NullPointerException.
     */
    @Override
    public Boolean saveUserPropertyWithoutEvent(DomainEvent domainEvent) {
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", true);
        return null;
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    /**
     * offset, limit and the type filter are ignored. The completion gets its Error before the
     * warning is logged, so an exception thrown from the callback leaves the warning unlogged; the
     * other Completion methods here share this order except flushAllEvents.
     */
    @Override
    public void getActionHistory(int offset, int limit, List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    /**
     * Lifecycle callbacks such as this one and onPause do nothing beyond logging, and the activity
     * reference is not kept.
     */
    @Override
    public void onResume(Activity activity) {
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    /**
     * The intent is never read, so no deeplink is acted on in this state.
     */
    @Override
    public void deeplinkWithIntent(Intent intent) {
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    /**
     * The completion never receives a list, only an Error.
     */
    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    /**
     * The data unit is dropped and nothing is written.
     */
    @Override
    public void putDataRegistry(DataUnit dataunit) {
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    /**
     * The event record is discarded, not stored or queued by this object.
     */
    @Override
    public void logEvent(EventRecord eventRecord) {
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", true);
    }

    /**
     * The campaign id is dropped; the completion always gets an Error result and nothing is stored.
     */
    @Override
    public void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    /**
     * Neither the token nor the id type is checked, and both may be null; the completion gets an
     * Error whatever they hold.
     */
    @Override
    public void deleteAllActionHistory(@Nullable String token, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String token, ActionHistoryIdType idType, List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    @Override
    public void deleteActionHistory(@Nullable String token, String historyId, long timestamp, Completion<Result<Empty>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    /**
     * No paging takes place and the list is never read, so an empty or null list gives the same
     * single warning.
     */
    @Override
    public void logSameEventWithPaging(String eventName, List<JSONObject> events) {
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", true);
    }

    @Override
    public void getAllActionHistory(List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    /**
     * No stored in-app messages are removed here.
     */
    @Override
    public void deleteAllInAppMessageDBContents() {
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    @Override
    public void deeplink(Activity activity) {
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    @Override
    public void saveUserProperty(DomainEvent event) {
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", true);
    }

    /**
     * The push payload string is neither parsed nor stored.
     */
    @Override
    public void insertPushData(String data) {
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    /**
     * Passes the key to requestDeleteUserData and returns its result unchanged, so this path works
     * while disabled.
     */
    @Override
    public Result<Empty> deleteUserDataAndStopSDK(String key) {
        // Like restartSDK, this logs at debug level instead of issuing the warning.
        AbxLog.d("Delete user data api called!", true);
        return delegate.requestDeleteUserData(key);
    }

    /**
     * Nothing is advanced or released here; the call only logs the warning.
     */
    @Override
    public void onCommandCompleted() {
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    @Override
    public void onPause() {
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", false);
    }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        // Here the warning is logged before the completion runs, the reverse of the other
        // Completion methods, so it is written even if the callback throws.
        AbxLog.w("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", true);
        completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled\ub41c ABX SDK\uc758 Method\uac00 \ud638\ucd9c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
    }

}
