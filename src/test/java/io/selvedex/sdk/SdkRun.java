package io.selvedex.sdk;

import android.app.Activity;
import android.content.Context;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Result;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.Robolectric;

import sdk.SdkServer;

/** The SDK started and resumed with valid keys against the stand-in SDK server; shared by the SDK's job tests. */
public final class SdkRun {
    public static final String KEY = "0123456789abcdefghijkl";

    public static void start(Context context) throws Exception {
        SdkServer.start();
        SdkServer.clear();
        ApiEndpoints.configUrlTemplate = SdkServer.URL + "/prod/sdk.config/%s/config.json";
        ApiEndpoints.eventBulkUrl = SdkServer.URL + "/api/v6/event/bulk/%s";
        ApiEndpoints.idsUrl = SdkServer.URL + ApiEndpoints.idsPath;
        ApiEndpoints.actionHistoryListUrl = SdkServer.URL + "/api/v6/ActionHistory/List";
        ApiEndpoints.deviceActionHistoryUrl = SdkServer.URL + "/api/v6/actionhistory/%s/device/%s";
        ApiEndpoints.userActionHistoryUrl = SdkServer.URL + "/api/v6/actionhistory/%s/user/%s";
        AbxController controller = AbxController.ConfigurationKey.INSTANCE;
        controller.initialized = false;
        controller.resumed = false;
        CoreWrapper.startController(context);
        CoreWrapper.initialize(context, KEY, KEY);
        CoreWrapper.onResume(Robolectric.buildActivity(Activity.class).get());
        drain();
    }

    /** Waits for the commands handed to the SDK so far. */
    public static void drain() throws Exception {
        AbxController.ConfigurationKey.INSTANCE.executor.submit(() -> { }).get();
    }

    /** Makes the call with a completion and waits for the result it hands back. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> Result<T> await(Consumer<Completion> call) throws Exception {
        CompletableFuture<Result<T>> result = new CompletableFuture<>();
        call.accept(value -> result.complete((Result<T>) value));
        return result.get(10, TimeUnit.SECONDS);
    }

    private SdkRun() {
    }
}
