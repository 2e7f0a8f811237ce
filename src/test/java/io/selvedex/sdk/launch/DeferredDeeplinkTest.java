package io.selvedex.sdk.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.connection.DeeplinkNotifier;
import io.selvedex.sdk.connection.RecordingServer;
import io.selvedex.sdk.connection2.ApiConnectionManager;
import io.selvedex.sdk.connection2.RequestBuilder;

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
    public void aDeeplinkNotReadyYetIsAskedForAgainAndThenPosted() throws Exception {
        try (RecordingServer server = new RecordingServer()
                .answer(200, "{\"deeplink\":null}").answer(200, "{\"deeplink\":\"myapp://item/7\"}")) {
            ApiEndpoints.deferredDeeplinkUrl = server.url() + "/api/v6/deferred-deeplink/%s";
            List<String> received = new ArrayList<>();
            IObserver<String> observer = received::add;
            DeeplinkNotifier.Holder.INSTANCE.observers.add(observer);
            try {
                ApiConnectionManager manager = new ApiConnectionManager(new DeferredDeeplinkCallback(null));
                RequestBuilder request = request();
                manager.handleRetryResponse(request);
                assertEquals("POST /api/v6/deferred-deeplink/appkey {\"platform\":\"and\",\"adid\":\"ad-id\",\"appkey\":\"appkey\"}",
                        server.requests.get(0));
                // Not ready yet: a retry is scheduled (10 s later), nothing is posted.
                assertNotNull(manager.retryTimer);
                manager.retryTimer.cancel();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(received.isEmpty());

                // What the retry timer runs: the same request is sent again.
                manager.handleRetryResponse(request);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(2, server.requests.size());
                assertEquals(List.of("myapp://item/7"), received);
            } finally {
                DeeplinkNotifier.Holder.INSTANCE.observers.remove(observer);
            }
        }
    }

    @Test
    public void afterThreeRetriesOrOnAnInvalidAppKeyTheCallerHearsOfTheFailure() throws Exception {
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
            manager.retryCount = 3;
            manager.handleRetryResponse(request());
            manager.retryCount = 0;
            manager.handleRetryResponse(request());
            assertEquals(List.of(200, 403), failures);
            assertTrue(ConfigState.Holder.INSTANCE.stopped.getAndSet(false));
        }
    }
}
