/*
 * Keeps the pending EventQueue packages, restores them from storage on construction, sends them
 * through an EventSink and saves whatever remains. Restoring reads a saved JSON array and parses
 * each package, then passes the result to repackage to flatten it, cap it and regroup it. sendAll
 * polls the packages present when it is called and gives each its own EventResultHandler, which
 * puts failed packages back through addPackage. saveUnsentPackages writes the queue under the same
 * storage key that getPreviousPackageQueue reads.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DrState;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.event.EventQueue;
import io.selvedex.sdk.helper.SelvedexUtils;
import io.selvedex.sdk.registry.DataRegistry;
import logging.ErrorLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventPackageQueue {
    public Queue<EventQueue> packages;
    public HashSet<String> packageIds;
    public EventSink sender;
    public DataRegistry storage;

    public EventPackageQueue(EventSink sink, DataRegistry storage) {
        this.storage = storage;
        this.sender = sink;
        this.packages = getPreviousPackageQueue();
        AbxLog.d("getPreviousPackageQueue : " + this.packages.size(), true);
        this.packageIds = new HashSet<>();
    }

    public final Queue<EventQueue> getPreviousPackageQueue() {
        // A missing key or unparsable JSON gives an empty queue. A bad entry ends the loop below,
        // but packages parsed before it are kept, and null results are skipped.
        String oldQ = storage.getString(DataKey.STRING_UNSENT_EVENTPACKAGES, null);
        if (oldQ == null) {
            return new ConcurrentLinkedQueue<>();
        }
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(oldQ);
        } catch (JSONException e) {
            AbxLog.d(Arrays.toString(e.getStackTrace()), true);
            jsonArray = null;
        }

        if (jsonArray == null) {
            return new ConcurrentLinkedQueue<>();
        }
        Queue<EventQueue> newQ = new ConcurrentLinkedQueue<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                EventQueue packageQueue = EventQueue
                        .fromJson(jsonArray.getJSONObject(i));
                if (packageQueue != null) {
                    newQ.offer(packageQueue);
                }
            }
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return repackage(newQ);
    }

    /**
     * Events are taken from the head while more than 1000 remain, then regrouped ten per package.
     * Example: 1234 stored events lose the first 234 and become 100 packages. With 23 events,
     * nothing is dropped and the packages hold 10, 10 and 3.
     */
    public final Queue<EventQueue> repackage(Queue<EventQueue> queue) {
        // flatten unsentPackages
        ConcurrentLinkedQueue<EventModel> unsentEvents = new ConcurrentLinkedQueue<>();
        for (EventQueue eventQueue : queue) {
            unsentEvents.addAll(eventQueue.events);
        }

        // drop unsentEvents (capacity: max 1K events)
        while (unsentEvents.size() > 1000) {
            unsentEvents.poll();
        }

        // re-package with optimized batch size
        ConcurrentLinkedQueue<EventQueue> newQueue = new ConcurrentLinkedQueue<>();
        Queue<EventModel> newEventQ = new ConcurrentLinkedQueue<>();

        for (EventModel eventModel : unsentEvents) {
            newEventQ.add(eventModel);
            if (newEventQ.size() == 10) {
                newQueue.add(new EventQueue(newEventQ));
                newEventQ = new ConcurrentLinkedQueue<>();
            }
        }

        if (!newEventQ.isEmpty()) {
            newQueue.add(new EventQueue(newEventQ));
        }

        return newQueue;
    }

    void addPackage(EventQueue eventQueue) {
        // A package whose uuid is in packageIds is skipped; otherwise it joins the tail of the
        // queue.
        if (!packageIds.contains(eventQueue.uuid)) {
            packages.offer(eventQueue);
        }
    }

    public void sendAll(Completion<Result<Empty>> completion) {
        DrState status = SelvedexUtils.getDrState(storage);
        // While the restart is not synced, nothing is polled, so every package stays queued and
        // the completion gets one error.
        if (status == DrState.INIT_RESTART_NOT_SYNCED) {
            AbxLog.d("Initializing restart not synced! Cannot send events.", true);
            completion.handle(Error.of("Initializing restart not synced! Cannot send events."));
            return;
        }
        // if no packages, return SUCCESS
        int numberOfSend = this.packages.size();
        if (numberOfSend == 0) {
            completion.handle(Success.empty());
            return;
        }
        for (int i = 0; i < numberOfSend; i++) {
            EventQueue packageToSend = this.packages.poll();
            // Each package gets its own handler sharing the completion, so the completion may be
            // handled once per package.
            this.sender.sendPackage(packageToSend, new EventResultHandler(this, completion));
        }
    }

    public void saveUnsentPackages() {
        JSONArray array = new JSONArray();
        // Iteration does not remove packages. Null events are left out, and a package whose JSON
        // fails is logged and omitted from the saved array.
        for (EventQueue eventQueue : packages) {
            try {
                JSONObject object = new JSONObject();
                JSONArray events = new JSONArray();
                for (EventModel eventModel : eventQueue.events) {
                    if (eventModel != null) {
                        events.put(eventModel.getJson());
                    }
                }
                object.put("eventModels", events);
                array.put(object);
            } catch (JSONException e) {
                ErrorLogger.log(e, true);
            }
        }
        storage.put(new DataUnit(DataKey.STRING_UNSENT_EVENTPACKAGES,
                array.toString(),
                5,
                EventPackageQueue.class.getName(),
                true));
    }
}
