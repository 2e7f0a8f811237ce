/*
 * Turns an EventRecord plus stored values into an EventModel: location, counters, last-seen ids
 * and a session snapshot from the given provider. Building is not read-only: it may advance the
 * session and event counters in the store. It also changes the record itself, creating its
 * attribute map if needed and adding order-number entries. Snapshot properties are split into two
 * objects by a key prefix, and each key is renamed with an abx: or c: prefix.
 */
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
 * Turns an event record into an event payload. The record field must be set before
 * buildEventPayload, or it throws a NullPointerException.
 */
public class EventModelProvider {
    public EventRecord record;
    public UserPropertySnapshotProvider source;
    public DataRegistry store;

    public EventModelProvider(UserPropertySnapshotProvider source, DataRegistry store) {
        this.source = source;
        this.store = store;
    }

    public EventModel buildEventPayload() {
        String lwid = store.getString(STRING_LOCATION_LWID, null);
        // Missing coordinates read as 0.0, so an event with no stored location looks like one at
        // 0, 0.
        Double lat = store.getDouble(DOUBLE_LOCATION_LAT, 0.0);
        Double lng = store.getDouble(DOUBLE_LOCATION_LNG, 0.0);
        EventModel.Location location = new EventModel.Location(lwid, lat, lng);

        SessionPayload sessionPayload = source.getSnapshot();

        if(record.attributes == null) {
            record.attributes = new HashMap<>();
        }

        // an end_session without any session order number keeps none
        long sessionOrderNo = "end_session".equals(record.name) && store.getLong(LONG_SESSION_ORDER_NO, 0L) == 0 ? 0 : record.sessionOrderNo == 0 ? store.increment(LONG_SESSION_ORDER_NO) :(record.sessionOrderNo);
        // A fresh event (eventOrderNo 0) takes the next counter value; one that brings its own
        // number keeps it as the order number.
        long eventOrderNo = record.eventOrderNo == 0 ? store.increment(LONG_EVENT_ORDER_NO) :(record.eventOrderNo);
        // Values are written as strings with a type prefix, e.g. "long:7".
        if(sessionOrderNo > 0) record.attributes.put("abx:session_order_no", "long:" + sessionOrderNo);
        record.attributes.put("abx:event_order_no", "long:" + eventOrderNo);

        JSONObject userProperties = new JSONObject();

        try {
            for (Map.Entry<String, Object> entry : sessionPayload.properties.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Example: a key "age" not in the reserved set becomes "c:age", while a reserved
                // key gets "abx:". A JSONException, which org.json raises for NaN or infinite
                // numbers, ends the loop and keeps the entries already added.
                if (!key.startsWith("abxwalterci_")) userProperties.put(ApiEndpoints.reservedKeys.contains(key) ? "abx:" + key : "c:" + key, value);
            }
        } catch (JSONException e) {
            ErrorLogger.log(e, true);
        }

        JSONObject walterCommon = new JSONObject();

        try {
            // prefixed keys go into their own object without the prefix
            for (Map.Entry<String, Object> entry : sessionPayload.properties.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (key.startsWith("abxwalterci_")) {
                    // Strips every occurrence of the prefix, then checks the stripped key against
                    // a second reserved-key set.
                    key = key.replace("abxwalterci_", "");
                    walterCommon.put(ApiEndpoints.kakaoReservedKeys.contains(key) ? "abx:" + key : "c:" + key, value);
                }
            }
        } catch (JSONException e) {
            ErrorLogger.log(e, true);
        }

        String lastFirstOpenId = store.getString(STRING_LAST_FIRSTOPEN_ID, null);
        String lastDeeplink =  store.getString(STRING_LAST_DEEPLINK_ID, null);
        String lastOpen =  store.getString(STRING_LAST_OPEN_ID, null);
        // The record's own previous id wins over the stored one.
        String prevId = record.prevId != null? record.prevId :  store.getString(STRING_PREV_ID, null);
        // A record without a creation date gets the current UTC time.
        String createdDate = record.createdDate != null? record.createdDate: CommonUtils.getCurrentUTCInDBFormat();

        String name = record.name;
        Map<String, Object> attributes = record.attributes;
        long startTime = record.startTime;
        long endTime = record.endTime;
        String uuid = record.uuid;
        String group = record.group;

        // An end_session links to the last stored end-session id; every other event links to the
        // last created-session id.
        String lastEventUUID = "end_session".equals(name) ? store.getString(STRING_LAST_END_SESSION_ID, null) : store.getString(STRING_LAST_CREATED_SESSION_ID, null);
        String sessionId = sessionPayload.sessionId;

        return new EventModel(
                lastFirstOpenId,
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
                userProperties,
                walterCommon
        );
    }
}
