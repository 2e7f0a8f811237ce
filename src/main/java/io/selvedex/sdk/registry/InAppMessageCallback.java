/*
 * Receives the result of the in-app message download request and reports it through one
 * Completion. A failure reports an error at once. A response body is handed to the repository's
 * in-app executor, where insertApiResponseToTable stores it through inAppMessageDao and then
 * reports success or the storage exception. Because the insert goes through that single-thread
 * executor, it runs in order with the other in-app tasks queued there.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.connection.ApiConnectionManager;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import java.util.concurrent.RejectedExecutionException;

public class InAppMessageCallback implements ApiConnectionManager.ConnectionCallback {

    private final RepositoryImpl repository;
    private final Completion<Result<Empty>> completion;

    public InAppMessageCallback(RepositoryImpl repository, Completion<Result<Empty>> completion) {
        this.repository = repository;
        this.completion = completion;
    }

    /**
     * Runs on the executor thread. Any exception from the insert becomes an Error, so the
     * completion is called once on either path.
     */
    private void insertApiResponseToTable(String response, Completion<Result<Empty>> completion) {
        try {
            repository.inAppMessageDao.insertApiResponseToTable(response);
            completion.handle(Success.empty());
        } catch (Exception e) {
            AbxLog.d("inserApiResponse2Table jsonerror : " + e, true);
            completion.handle(Error.of(e));
        }
    }

    /**
     * The response code is not used; only a fixed error text reaches the completion.
     */
    @Override
    public void onFailure(int responseCode) {
        AbxLog.d("Terminated inAppMessageApiConnection", true);
        AbxLog.d("inAppMessageApiConnection connectFail !! ", true);
        completion.handle(
                Error.of(("inAppMessageApiConnection connectFail !!")));
    }

    @Override
    public void onResponse(String body, int responseCode) {
        AbxLog.d("Terminated inAppMessageApiConnection", true);
        AbxLog.d("inAppMessageApiConnection connectSuccess !! response: " + body, true);
        // When pause or stop has shut the executor down, also between the check and the submit,
        // the response is dropped and an error is reported.
        if (repository.inAppMessageExecutor == null || repository.inAppMessageExecutor.isShutdown()) {
            completion.handle(
                    Error.of("inAppMessageExecutorService is null or shutdowned"));
            return;
        }
        try {
            repository.inAppMessageExecutor.submit(() -> insertApiResponseToTable(body, completion));
        } catch (RejectedExecutionException e) {
            completion.handle(
                    Error.of("inAppMessageExecutorService is null or shutdowned"));
        }
    }
}
