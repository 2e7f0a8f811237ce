package io.selvedex.sdk.launch;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.connection.Stoppable;
import io.selvedex.sdk.connection.DeeplinkValidator;
import io.selvedex.sdk.connection.ServiceRegistry;
import io.selvedex.sdk.connection.UserPropertyUpdater;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The app's sessions. An app open (first_open, deeplink_open, push_open or basic_open) starts a
 * session with a start_session event whose abx:open_type names the kind of open; a pause starts
 * the countdown after which the session ends with an end_session event. A resume within the
 * countdown cancels it and the session goes on.
 */
public class LaunchStateProvider implements Stoppable {
    /**
     * One minute.
     */
    public static final long SESSION_END_DELAY_MS = 60000L;

    public Timer timer;
    public String sessionId;
    public String lastSessionId;
    public long startTime;
    public long endTime;
    public DeferredDeeplinkParams params;
    public UserPropertyUpdater userPropertyUpdater;
    public DataRegistry dataRegistry;
    public DeeplinkValidator deeplinkFilter;
    public List<IObserver<EventRecord>> observers;

    public LaunchStateProvider(DeferredDeeplinkParams params, UserPropertyUpdater userPropertyUpdater,
                               DeeplinkValidator deeplinkFilter) {
        this.params = params;
        this.dataRegistry = params.store;
        this.userPropertyUpdater = userPropertyUpdater;
        this.deeplinkFilter = deeplinkFilter;
        this.observers = new ArrayList<>();
        ServiceRegistry.getInstance().register(this);
    }

    /**
     * Starts a session: the attributes (raw values) get the open type and the type prefix, and the
     * ids the event model links to are stored before the observers get the event.
     */
    public void sendEvent(String openType, Map<String, Object> attributes) {
        // Copies the map so the caller's attributes are never changed. A null map gives just the
        // open type.
        Map<String, Object> properties = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
        properties.put("abx:open_type", openType);
        EventRecord record = new EventRecord("abx", "start_session",
                CommonUtils.parseValueWithDataType(properties, CommonUtils.FixType.PREFIX), 0L, 0L);
        sessionId = record.uuid;
        startTime = System.currentTimeMillis();
        if ("first_open".equals(openType)) {
            put(DataKey.STRING_LAST_FIRSTOPEN_ID, record.uuid);
        } else if ("deeplink_open".equals(openType)) {
            put(DataKey.STRING_LAST_DEEPLINK_ID, record.uuid);
        }
        put(DataKey.STRING_LAST_OPEN_ID, record.uuid);
        recordEvent(record);
    }

    /**
     * Hands the event on; an end_session ends the current session first.
     */
    public void recordEvent(EventRecord record) {
        if ("end_session".equals(record.name)) {
            // sessionId is kept, so the ended session stays readable here.
            lastSessionId = sessionId;
            put(DataKey.STRING_LAST_END_SESSION_ID, record.uuid);
        } else if ("start_session".equals(record.name)) {
            put(DataKey.STRING_LAST_CREATED_SESSION_ID, record.uuid);
        }
        for (IObserver<EventRecord> observer : observers) {
            observer.update(record);
        }
    }

    /**
     * The app went to the background: unless it comes back within the delay, the session ends.
     */
    public synchronized void pause() {
        endTime = System.currentTimeMillis();
        // One countdown at a time: a repeated pause only moves endTime, so the duration runs to
        // the latest pause. Without a started session there is nothing to end.
        if (timer != null || CommonUtils.isNullOrEmpty(sessionId)) {
            return;
        }
        // A daemon timer won't keep the JVM alive.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Clearing the timer under the lock lets the next pause schedule a new countdown.
                // The event is recorded outside the lock.
                synchronized (LaunchStateProvider.this) {
                    timer = null;
                }
                // endTime is read when the task runs, not when it was scheduled. For example, a
                // start at 1000 and a last pause at 31000 give 30000 ms.
                recordEvent(new EventRecord("abx", "end_session", null, 0L, endTime - startTime));
            }
        }, SESSION_END_DELAY_MS);
    }

    @Override
    public synchronized void stop() {
        // Cancelling drops the pending end_session, so the current session goes on.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void put(DataKey key, String value) {
        dataRegistry.put(new DataUnit(key, value, 5, LaunchStateProvider.class.getName(), true));
    }
}
