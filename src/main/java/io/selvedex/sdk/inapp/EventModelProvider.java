package io.selvedex.sdk.inapp;

import io.selvedex.sdk.connection.UserPropertySnapshotProvider;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.SessionPayload;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import logging.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import static io.selvedex.sdk.data.DataKey.*;

/**
 * Turns a session record into an event payload. The session field must be set before
 * buildEventPayload, or it throws a NullPointerException.
 */
public class EventModelProvider {
    public EventRecord session;
    public UserPropertySnapshotProvider source;
    public DataRegistry store;

    public EventModelProvider(UserPropertySnapshotProvider source, DataRegistry store) {
        this.source = source;
        this.store = store;
    }

    public EventModel buildEventPayload() {
        String lwid = store.getString(STRING_LOCATION_LWID, null);
        Double lat = store.getDouble(DOUBLE_LOCATION_LAT, 0.0);
        Double lng = store.getDouble(DOUBLE_LOCATION_LNG, 0.0);
        EventModel.Location location = new EventModel.Location(lwid, lat, lng);

        SessionPayload sessionPayload = source.getSnapshot();

        if(session.attributes == null) {
            session.attributes = new HashMap<>();
        }

        // an end_session without any session order number keeps none
        long session_order_no = "end_session".equals(session.name) && store.getLong(LONG_SESSION_ORDER_NO, 0L) == 0 ? 0 : session.sessionOrderNo == 0 ? store.increment(LONG_SESSION_ORDER_NO) :(session.sessionOrderNo);
        // A fresh event (eventOrderNo 0) takes the next counter value; one that brings its own
        // number keeps it as the order number.
        long event_order_no = session.eventOrderNo == 0 ? store.increment(LONG_EVENT_ORDER_NO) :(session.eventOrderNo);
        // Zero means no session order, so the attribute is left out.
        if(session_order_no > 0) session.attributes.put("abx:session_order_no", "long:" + session_order_no);
        session.attributes.put("abx:event_order_no", "long:" + event_order_no);

        JSONObject c = new JSONObject();

        try {
            for (Map.Entry<String, Object> stringObjectEntry : sessionPayload.properties.entrySet()) {
                Map.Entry pair = (Map.Entry) stringObjectEntry;
                String key = (String) pair.getKey();
                Object d = pair.getValue();
                // Reserved event keys get the "abx:" prefix and all others "c:", e.g. a custom key
                // "k" becomes "c:k".
                if (!key.startsWith("abxwalterci_")) c.put(ApiEndpoints.reservedKeys.contains(key) ? "abx:" + key : "c:" + key, d);
            }
        } catch (JSONException e) {
            ErrorLogger.log(e, true);
        }

        JSONObject walterCommon = new JSONObject();

        try {
            // prefixed keys go into their own object without the prefix
            for (Map.Entry<String, Object> stringObjectEntry : sessionPayload.properties.entrySet()) {
                Map.Entry pair = (Map.Entry) stringObjectEntry;
                String key = (String) pair.getKey();
                Object d = pair.getValue();
                if (key.startsWith("abxwalterci_")) {
                    key = key.replace("abxwalterci_", "");
                    walterCommon.put(ApiEndpoints.kakaoReservedKeys.contains(key) ? "abx:" + key : "c:" + key, d);
                }
            }
        } catch (JSONException e) {
            ErrorLogger.log(e, true);
        }

        // These ids are read after the caller has stored them, so writes made just before this
        // call are seen.
        String lastFrist = store.getString(STRING_LAST_FIRSTOPEN_ID, null);
        String lastDeeplink =  store.getString(STRING_LAST_DEEPLINK_ID, null);
        String lastOpen =  store.getString(STRING_LAST_OPEN_ID, null);
        // The record's own data key wins over the stored previous id.
        String prevId = session.prevId != null? session.prevId :  store.getString(STRING_PREV_ID, null);
        String createdDate = session.createdDate != null? session.createdDate: CommonUtils.getCurrentUTCInDBFormat();

        EventRecord record = session;
        String name = record.name;
        Map<String, Object> attributes = record.attributes;
        long startTime = record.startTime;
        long endTime = record.endTime;
        String uuid = record.uuid;
        String group = record.group;

        // The end-session event links to the last end-session id; all others link to the last
        // created session id.
        String lastEventUUID = "end_session".equals(name) ? store.getString(STRING_LAST_END_SESSION_ID, null) : store.getString(STRING_LAST_CREATED_SESSION_ID, null);
        String sessionId = sessionPayload.sessionId;

        return new EventModel(
                lastFrist,
                lastDeeplink,
                lastOpen,
                prevId,
                createdDate,
                group,
                name,
                attributes,
                startTime,
                endTime,
                uuid,
                lastEventUUID,
                location,
                sessionId,
                c,
                walterCommon
        );
    }
}
