/*
 * Rebuilds a queue of EventModel objects from JSON and gives each queue a random id. fromJson
 * reads the "eventModels" array into a ConcurrentLinkedQueue, converts each element with
 * EventModel.fromJson, and wraps the result in an EventQueue.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.EventModel;

import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import logging.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventQueue
{
    public final Queue<EventModel> events;
    /**
     * Random for each instance; fromJson reads no id from the JSON, so a rebuilt queue gets a
     * fresh one.
     */
    public final String uuid;

    public EventQueue(Queue<EventModel> events) {
        this.events = events;
        this.uuid = UUID.randomUUID().toString();
    }

    public static EventQueue fromJson(JSONObject json) {
        Queue<EventModel> events = new ConcurrentLinkedQueue<>();
        JSONArray eventModels;
        try {
            eventModels = json.getJSONArray("eventModels");
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            // A missing or non-array "eventModels" value is logged and treated as empty, which
            // yields an empty queue rather than null.
            eventModels = new JSONArray();
        }
        try {
            for (int x=0; x<eventModels.length(); x++) {
                EventModel eventModel = EventModel.fromJson(eventModels.getJSONObject(x));
                events.add(eventModel);
            }
        } catch (JSONException e) {
            ErrorLogger.log(e, true);
            // Any JSONException while reading an element drops the whole queue, so the caller gets
            // null rather than a partial queue.
            return null;
        }
        return new EventQueue(events);
    }
}
