package io.selvedex.sdk.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.connection.RecordingServer;
import io.selvedex.sdk.connection.ApiConnectionManager;
import io.selvedex.sdk.connection.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeferredDeeplinkTest {

    private static RequestBuilder request() {
        return new RequestBuilder(null, null)
                .buildDeferredDeeplinkRequest(new DeferredDeeplinkParams("and", "ad-id", "appkey"));
    }

    @Test
    public void afterThreeRetriesOrOnAnInvalidAppKeyTheCallerHearsOfTheFailure() throws Exception {
        // The first request gets 200 with a null deeplink and the second gets 403; onResponse
        // throws, so neither may count as a success.
        try (RecordingServer server = new RecordingServer().answer(200, "{\"deeplink\":null}").answer(403, "invalid")) {
            ApiEndpoints.deferredDeeplinkUrl = server.url() + "/api/v6/deferred-deeplink/%s";
            List<Integer> failures = new ArrayList<>();
            ApiConnectionManager manager = new ApiConnectionManager(new ApiConnectionManager.ConnectionCallback() {
                @Override
                public void onFailure(int statusCode) {
                    failures.add(statusCode);
                }

                @Override
                public void onResponse(String body, int statusCode) {
                    throw new AssertionError(body);
                }
            });
            // At a retry count of three, the 200 answer is reported as a failure instead of being
            // retried.
            manager.retryCount = 3;
            manager.handleRetryResponse(request());
            manager.retryCount = 0;
            manager.handleRetryResponse(request());
            assertEquals(List.of(200, 403), failures);
            // The stopped flag is shared state, so getAndSet(false) checks that it was set and
            // clears it for later tests.
            assertTrue(ConfigState.Holder.INSTANCE.stopped.getAndSet(false));
        }
    }
}
