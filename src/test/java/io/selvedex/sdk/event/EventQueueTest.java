package io.selvedex.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.domain.model.EventModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

    @Test
    public void savedEventsReadBackIntoAQueue() throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("abx:event_order_no", "long:3");
        EventRecord record = new EventRecord("custom", "my_event", attributes, 0, 0);
        // The location and user properties are set so the round trip covers them too.
        EventModel model = new EventModel("first", null, "open", record.prevId, record.createdDate,
                record.group, record.name, record.attributes, record.startTime, record.endTime,
                record.uuid, null, new EventModel.Location("lw", 37.5, 127.0), "snap",
                new JSONObject().put("c:level", "long:7"), new JSONObject());

        JSONObject saved = new JSONObject().put("eventModels", new JSONArray().put(model.getJson()));
        // The JSON is reparsed from text, as it is when read back from storage.
        EventQueue queue = EventQueue.fromJson(new JSONObject(saved.toString()));

        EventModel read = queue.events.peek();
        assertEquals(1, queue.events.size());
        assertEquals("custom", read.group);
        assertEquals("my_event", read.eventName);
        // The record's uuid becomes the log id, and its created date becomes the event datetime.
        assertEquals(record.uuid, read.logId);
        assertEquals(record.createdDate, read.eventDatetime);
        assertEquals("first", read.lastFirstOpenId);
        assertNull(read.lastDeeplinkId);
        assertEquals("long:3", read.param.get("abx:event_order_no"));
        assertEquals(127.0, read.location.lng, 0);
        assertEquals("long:7", read.userProperties.getString("c:level"));
        // Writing the read model gives identical JSON, so nothing is lost or reordered.
        assertEquals(model.getJson().toString(), read.getJson().toString());
    }

    @Test
    public void oneBadEventDropsTheQueueAndNoListGivesAnEmptyOne() throws Exception {
        // A non-object entry makes the whole queue null rather than being skipped. A missing list
        // gives an empty queue.
        assertNull(EventQueue.fromJson(new JSONObject("{\"eventModels\":[1]}")));
        assertTrue(EventQueue.fromJson(new JSONObject()).events.isEmpty());
    }
}
