package io.selvedex.sdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.inapp.EventModelProvider;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own component.
     */
    private final AbxComponentImpl component = new AbxComponentImpl();

    private DataRegistry setUp(RecordingServer server) throws Exception {
        component.context = RuntimeEnvironment.getApplication();
        // The app key fills "%s": "appkey" gives "/api/v6/event/bulk/appkey".
        ApiEndpoints.eventBulkUrl = server.url() + "/api/v6/event/bulk/%s";
        DataRegistry registry = component.getDataRegistry();
        registry.put(new DataUnit(DataKey.STRING_APPKEY, "appkey", 5, "test", true));
        return registry;
    }

    private void log(String name) throws Exception {
        EventModelProvider provider = new EventModelProvider(component.getUserPropertyStore(), component.getDataRegistry());
        provider.record = new EventRecord("custom", name, new HashMap<>(), 0L, 0L);
        component.getEventBuffer().addEvent(provider.buildEventPayload());
    }

    @Test
    public void eventsGoInPackagesOfTenToTheBulkUrl() throws Exception {
        try (RecordingServer server = new RecordingServer()) {
            setUp(server);
            // Twelve events make one package of ten plus two still in the buffer. Nothing is sent
            // before the flush.
            for (int i = 0; i < 12; i++) {
                log("e" + i);
            }
            // Ten events make a package at once; the other two wait in the buffer.
            assertEquals(1, component.getEventBuffer().packageQueue.packages.size());
            assertEquals(2, component.getEventBuffer().eventBuffer.size());
            assertTrue(server.requests.isEmpty());

            List<Result<Empty>> results = new ArrayList<>();
            // The flush sends the queued package and then the two buffered events as a second
            // package: two requests and two results.
            component.getEventBuffer().flush(results::add);
            assertEquals(2, server.requests.size());
            assertEquals(2, results.size());
            assertTrue(results.get(0).isSucceeded());

            String first = server.requests.get(0);
            assertTrue(first.startsWith("POST /api/v6/event/bulk/appkey "));
            // The body is the JSON from the first '{' of the recorded request.
            JSONObject body = new JSONObject(first.substring(first.indexOf('{')));
            JSONArray events = body.getJSONArray("evts");
            assertEquals(10, events.length());
            assertEquals("custom", events.getJSONObject(0).getString("group"));
            assertEquals("e0", events.getJSONObject(0).getString("event_name"));
            JSONObject common = body.getJSONObject("common");
            assertEquals("appkey", common.getString("appkey"));
            assertTrue(common.getJSONObject("identity").has("ad_id_opt_out"));
            assertTrue(common.getJSONObject("device_info").has("network"));
            // A package the server accepted leaves the queue.
            assertTrue(component.getEventBuffer().packageQueue.packages.isEmpty());

            // A reserved event name is sent at once.
            log("login");
            assertEquals(3, server.requests.size());
        }
    }

    @Test
    public void aRefusedPackageIsQueuedAgainAndSurvivesARestart() throws Exception {
        // Every request is answered 401.
        try (RecordingServer server = new RecordingServer().answer(401, "wrong appkey")) {
            DataRegistry registry = setUp(server);
            log("e0");
            log("e1");
            List<Result<Empty>> results = new ArrayList<>();
            component.getEventBuffer().flush(results::add);
            assertFalse(results.get(0).isSucceeded());
            // 401 is the wrong app key: the SDK counts as stopped.
            assertTrue(ConfigState.Holder.INSTANCE.stopped.getAndSet(false));
            EventPackageQueue queue = component.getEventBuffer().packageQueue;
            // Both events stay queued together as one package.
            assertEquals(1, queue.packages.size());

            // A queue built from the same registry gets the saved package back with its events in
            // order, so "e1" is still second.
            queue.saveUnsentPackages();
            EventPackageQueue restored = new EventPackageQueue(queue.sender, registry);
            assertEquals(1, restored.packages.size());
            assertEquals("e1", new ArrayList<>(restored.packages.peek().events).get(1).eventName);
        }
    }

    @Test
    public void aPackageTheServerNeverGotIsQueuedAgain() throws Exception {
        RecordingServer server = new RecordingServer();
        setUp(server);
        // Closed before any event is logged, so the upload cannot connect.
        server.close();
        log("e0");
        List<Result<Empty>> results = new ArrayList<>();
        component.getEventBuffer().flush(results::add);
        assertFalse(results.get(0).isSucceeded());
        assertEquals(1, component.getEventBuffer().packageQueue.packages.size());
    }
}
