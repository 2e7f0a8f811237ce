/*
 * Implements the SDK state used during startup. Initialize checks that a component exists, then
 * validates and stores both keys, reloads and requests config, and consults the stopped-SDK check.
 * It then starts the static info collector and the component's handlers and reports whether they
 * all came up. The constructor must receive a component for initialize to proceed, since it
 * prepares that component and initialize later sets its context. Other operations return an Error
 * result, hand an Error to the completion and then throw SdkRuntimeException, throw outright,
 * return null, or do nothing.
 */
package io.selvedex.sdk.state;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.connection.TryCall;
import io.selvedex.sdk.component.AbxComponent;
import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.device.BaseHandler;
import io.selvedex.sdk.device.StaticInfoCollector;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DomainEvent;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.exception.SdkRuntimeException;
import io.selvedex.sdk.helper.SelvedexUtils;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.sync.GdprForgetRequestTask;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * SDK state used while initializing: only initialize does work, other operations return an error,
 * throw SdkRuntimeException, or do nothing.
 */
public class InitializingState implements SdkState {

    /**
     * Read by initialize and checkKeys and cast to AbxComponentImpl in both the constructor and
     * initialize, so any other AbxComponent implementation fails with ClassCastException.
     */
    public AbxComponent component;
    /**
     * Used by initialize to reload and request config, and by runCheck to build the forget-request
     * task.
     */
    public io.selvedex.sdk.api.SdkApi serverApi;

    /**
     * Prepares the component at construction so initialize can use its registry and providers; a
     * null component is accepted and rejected later in initialize.
     */
    public InitializingState(AbxComponent component, io.selvedex.sdk.api.SdkApi serverApi) {
        this.component = component;
        this.serverApi = serverApi;
        if (component != null) {
            ((AbxComponentImpl) component).prepare();
        }
    }

    /**
     * User properties passed in this state are dropped without an error or exception.
     */
    @Override
    public void saveUserProperty(DomainEvent domainEvent) {

    }

    @Override
    public Boolean saveUserPropertyWithoutEvent(DomainEvent domainEvent) {
        // Returns null, neither true nor false, so a caller must check for null before unboxing.
        return null;
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        // Throws instead of returning an Error, so callers in this state must be ready for the
        // exception.
        throw new SdkRuntimeException();
    }

    @Override
    public void deleteAllInAppMessageDBContents() {
        throw new SdkRuntimeException();
    }

    @Override
    public Result<Empty> restartSDK(String appKey) {
        // Returns an Error whose message names the state and the command and says the call is
        // ignored; nothing is restarted.
        return io.selvedex.sdk.domain.model.Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "restartSDK"));
    }

    @Override
    public Result<String> initialize(Context context, String appKey, String secretKey) {
        // Both debug lines are logged before the null-component check, so they appear even when
        // initialize fails at once.
        AbxLog.d("Trying to initialize Selvedex Remastered SDK", true);
        AbxLog.d("SDK Version :: 2.3.1.2", true);
        // Checked first, because every later step dereferences the component.
        if (component == null) {
            return io.selvedex.sdk.domain.model.Error.of("InitializingABXContext.initialize is called before startcontroller");
        }
        ((AbxComponentImpl) component).context = context;
        // Key validation runs before the config is reloaded, so bad keys leave the stored config
        // untouched.
        if(this.checkKeys(appKey, secretKey) == false) {
            return io.selvedex.sdk.domain.model.Error.of("Error occurred while processing appKey / secretKey.");
        }
        // The stored config is reloaded and the app config requested before any provider starts.
        this.serverApi.reloadConfig();
        this.serverApi.requestAppConfig();
        // A true result from the stopped-SDK check aborts init with "Selvedex Disabled"; if the
        // registry cannot be obtained the check counts as false and init continues.
        Boolean stopped = TryCall.attempt(() -> component.getDataRegistry()).map((registry) -> runCheck(registry)).orElse(false);
        if (stopped) {
            return io.selvedex.sdk.domain.model.Error.of("Selvedex Disabled");
        }
        boolean result = false;
        try {
            // Starts true and is passed to each ProviderInitCallback along with its provider; its
            // value after all handle calls decides success.
            AtomicBoolean allProvidersReady = new AtomicBoolean(true);
            {
                ArrayList<BaseHandler> providers = new ArrayList<BaseHandler>();
                // The static info collector is added first, so it is started and handled before
                // the component's handlers.
                providers.add((StaticInfoCollector) ((AbxComponentImpl) component).staticInfoProvider.get());
                BaseHandler baseHandlers = ((AbxComponentImpl) component).getHandlers();
                providers.add(baseHandlers);
                // Every provider is started before any handle call, so no handle call runs while a
                // provider in the list is still unstarted.
                for (BaseHandler provider : providers) {
                    provider.start();
                }
                for (BaseHandler provider : providers) {
                    provider.handle(new ProviderInitCallback(this, provider, allProvidersReady));
                }
            }
            // Read right after the loop, so only changes made to the flag before the last handle
            // call returns are counted.
            result = allProvidersReady.get();
        } catch (AbxComponent.ComponentCreationException e) {
            AbxLog.e("컴포넌트를 만들지 못했습니다.", true);
        }
        if (!result) {
            return io.selvedex.sdk.domain.model.Error.of("Error occurred while initializing data providers");
        }
        // Only reached when the keys were valid, the stopped check was false and the shared flag
        // was still true after every handle call.
        return Success.of("Result of initializing Selvedex SDK : Success");
    }

    /*
     * AppKey, SecretKey 를 받아서 길이(22)를 검사하고 저장한다.
     */
    public final boolean checkKeys(String appKey, String secretKey) {
        // Both keys must be non-empty and exactly 22 characters. The app key is checked first, so
        // when both are bad only the app key error is logged. For example, a 21-character app key
        // returns false before the secret key is looked at.
        if(CommonUtils.isNullOrEmpty(appKey) || appKey.length() != 22) {
            AbxLog.e("AppKey가 길이 22의 문자열이 아닙니다.", true);
            return false;
        } else if(CommonUtils.isNullOrEmpty(secretKey) || secretKey.length() != 22) {
            AbxLog.e("SecretKey가 길이 22의 문자열이 아닙니다.", true);
            return false;
        }
        AbxLog.d("Both AppKey and SecretKey are valid", true);
        // The keys are put and saved only when the registry can be obtained; when it cannot,
        // nothing is stored and the method still returns true.
        TryCall.attempt(()-> this.component.getDataRegistry()).ifPresent((registry)-> {
            registry.put(new DataUnit(DataKey.STRING_APPKEY, appKey,  5 , "Initializing" ,false));
            registry.put(new DataUnit(DataKey.STRING_SECRETKEY, secretKey,   5 , "Initializing" , false));
            registry.save();
        });
        return true;
    }

    /**
     * Returns the stopped-SDK check result from the registry, with a GDPR forget request task
     * over this serverApi passed along.
     */
    private Boolean runCheck(DataRegistry registry) {
        // Send is passed as a method reference, so the task is built here but sends only if
        // handleSdkStopped invokes it.
        GdprForgetRequestTask replenishTask = new GdprForgetRequestTask(this.serverApi);
        Boolean result = SelvedexUtils.handleSdkStopped(registry, replenishTask::send);
        return result;
    }

    @Override
    public void onCommandCompleted() {

    }

    @Override
    public void onPause() {
        // Lifecycle callbacks in this state throw rather than being ignored, as onResume does
        // below.
        throw new SdkRuntimeException();

    }

    @Override
    public void getAllActionHistory(List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completion) {
        // The completion receives an Error first and then SdkRuntimeException is thrown, so the
        // caller sees both; every completion-taking method in this state follows this pattern.
        completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "getAllActionHistory")));
        throw new SdkRuntimeException();
    }

    @Override
    public void getActionHistory(int offset, int limit, List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "getActionHistory")));
        throw new SdkRuntimeException();
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "clearSyncedActionHistoryInLocalDB")));
        throw new SdkRuntimeException();
    }

    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "fetchInAppMessage")));
        throw new SdkRuntimeException();
    }

    @Override
    public Result<Empty> deleteUserDataAndStopSDK(String appKey) {
        // The message names the command deleteUserData rather than the method; nothing is deleted
        // and no exception is thrown.
        return io.selvedex.sdk.domain.model.Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "deleteUserData"));

    }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "flushAllEvents")));
        throw new SdkRuntimeException();
    }

    @Override
    public void deeplink(Activity activity) {
        // Deep links are not processed in this state; the activity is not read before the throw.
        throw new SdkRuntimeException();

    }

    @Override
    public void putDataRegistry(DataUnit unit) {
        // Registry writes through the state are refused here; checkKeys writes the keys through
        // the component's registry instead.
        throw new SdkRuntimeException();
    }

    /**
     * Events logged during initialization are discarded, not queued.
     */
    @Override
    public void logSameEventWithPaging(String eventName, List<JSONObject> events) {
    }
    /**
     * Like logSameEventWithPaging, the record is dropped without error.
     */
    @Override
    public void logEvent(EventRecord record) {
    }

    @Override
    public void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "openInAppMessage")));
        throw new SdkRuntimeException();
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "getAllInAppMessage")));
        throw new SdkRuntimeException();
    }



    @Override
    public void deleteActionHistory(@Nullable String token, String historyId, long timestamp, Completion<Result<Empty>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "deleteActionHistory")));
        throw new SdkRuntimeException();
    }

    @Override
    public void deleteAllActionHistory(@Nullable String token, @Nullable ActionHistoryIdType type, Completion<Result<Empty>> completion) {
        completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "deleteAllActionHistory")));
        throw new SdkRuntimeException();
    }

    @Override
    public void onResume(Activity activity) {
        // Throws before the activity is used, matching onPause.
        throw new SdkRuntimeException();
    }

    @Override
    public void insertPushData(String data) {
        // Push data is not stored in this state; the exception is thrown before the string is
        // read.
        throw new SdkRuntimeException();
    }

    @Override
    public void deeplinkWithIntent(Intent intent) {
        // Throws like deeplink, without reading the intent.
        throw new SdkRuntimeException();
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String token, ActionHistoryIdType type, List<String> actionHistoryTypes, Completion<Result<List<ActionHistory>>> completion) {
        // The Error goes to the completion and then the exception is thrown; no server request is
        // made.
        completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "fetchActionHistoryFromServer")));
        throw new SdkRuntimeException();
    }



}
