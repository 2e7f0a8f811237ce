/*
 * Builds a DeleteRestartModel holding device identifiers, the stored app key and a JSON body. The
 * constructor takes the context, both collectors and the registry from the components object, so
 * building needs that lookup to have succeeded. For the INITIALIZE trigger it creates one
 * timestamp and one time-based uuid and writes them to the store as the restart time and last open
 * ids. It then fills the body with a common model and a session event, and only afterwards stores
 * the uuid as the previous id. Other triggers get an empty body.
 */
package io.selvedex.sdk.inapp;

import android.content.Context;

import io.selvedex.sdk.device.DynamicInfoCollector;
import io.selvedex.sdk.device.StaticInfoCollector;
import io.selvedex.sdk.connection.UserPropertySnapshotProvider;
import io.selvedex.sdk.component.AbxComponent;
import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.domain.model.CommonModel;
import io.selvedex.sdk.domain.model.DeleteRestartModel;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.DeviceIds;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import logging.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import static io.selvedex.sdk.data.DataKey.*;

public class DeleteRestartModelProvider {

    public Context context;
    public DynamicInfoCollector info;
    public StaticInfoCollector staticInfo;
    public DataRegistry store;

    public String drType;
    public DeleteRestartModel.Trigger trigger;

    public DeleteRestartModelProvider(AbxComponent components, String drType, DeleteRestartModel.Trigger trigger) {
        try {
            // A components object that is not an AbxComponentImpl throws ClassCastException, which
            // this catch does not handle; a ComponentCreationException is only logged and leaves
            // the four fields null.
            AbxComponentImpl impl = (AbxComponentImpl) components;
            this.context = impl.getContext();
            this.info = impl.getDynamicInfoCollector();
            this.staticInfo = impl.getStaticInfoCollector();
            this.store = impl.getDataRegistry();
        } catch (AbxComponent.ComponentCreationException e) {
            AbxLog.e("DeleteRestartModelProvider:: ComponentsCanNotCreateException!", true);
        }

        this.drType = drType;
        this.trigger = trigger;
    }

    public DeleteRestartModel buildDeleteRestartModel() {
        // Static info is collected before the dynamic state so the stored values read below are
        // filled in.
        staticInfo.start();
        info.collectState();

        DeviceIds deviceIds;
        // Unlike CommonModelProvider, the notification flag is fixed to false and the GAID comes
        // only from the store.
        deviceIds = new DeviceIds(
            store.getString(STRING_ADID, null),
            store.getString(STRING_GAID, null),
            store.getString(STRING_UUID, null),
            store.getString(STRING_IDFA, null),
            store.getString(STRING_IDFV, null),
            store.getString(STRING_IGAW_ID, null),
            store.getString(STRING_DFN_ID, null),
            store.getBoolean(BOOLEAN_AD_ID_OPT_OUT, false),
            store.getString(STRING_DEVICE_ID, null),
            store.getString(STRING_REGISTRATION_ID, null),
            store.getBoolean(BOOLEAN_IS_PUSH_ENABLE, false),
            false
        );

        String appKey = store.getString(STRING_APPKEY, null);


        JSONObject body = new JSONObject();

        if(trigger == DeleteRestartModel.Trigger.INITIALIZE) {
            try {
                // A single instant feeds both the date string and the uuid, so the two agree in
                // time.
                long now = System.currentTimeMillis();
                String dateTime = CommonUtils.getCurrentUTCInDBFormat(now);
                String uuid = CommonUtils.randomUUIDWithCurrentTime(now);
                // Written before the body is built so the event payload reads this uuid as its
                // last first-open and last open id.
                setFirstAndOpenIds(dateTime, uuid);
                putSessionModel(body, dateTime, uuid);
                // Stored only after the event is built, so that event takes the earlier stored
                // previous id and only later events see this uuid.
                setPrevId(uuid);
                return new DeleteRestartModel(deviceIds, drType, trigger, dateTime, body, appKey);
            } catch (JSONException e) {
                ErrorLogger.log(e, true);
            }
        }
        return new DeleteRestartModel(deviceIds, drType, trigger, body, appKey);
    }

    private void setFirstAndOpenIds(String dateTime, String uuid) {
        store.put(new DataUnit(
                        STRING_INIT_RESTART_EVENT_DATETIME,
                        dateTime,
                        5,
                        DeleteRestartModelProvider.class.getName(),
                        true)
        );

        store.put(new DataUnit(
                STRING_LAST_FIRSTOPEN_ID,
                uuid,
                5,
                DeleteRestartModelProvider.class.getName(),
                true));

        store.put(new DataUnit(
                STRING_LAST_OPEN_ID,
                uuid,
                5,
                DeleteRestartModelProvider.class.getName(),
                true)
        );
    }

    private void putSessionModel(JSONObject body, String dateTime, String uuid) throws JSONException {
        EventRecord record = new EventRecord(uuid, null, "abx","", null, 0L, 0L, 1L, 1L, dateTime);

        // This second buildCommon call runs collectState again and notifies the push observers
        // again.
        CommonModel common = new CommonModelProvider(store, context, info).buildCommon();
        EventModelProvider eventModelProvider = new EventModelProvider(new UserPropertySnapshotProvider.EmptySnapshotProvider(), store);
        eventModelProvider.record = record;
        EventModel evt = eventModelProvider.buildEventPayload();

        body.put("common", common.getJson());
        body.put("evt", evt.getJson());
    }

    private void setPrevId(String uuid) {
        store.put(
            new DataUnit(
                STRING_PREV_ID,
                uuid,
                5,
                DeleteRestartModelProvider.class.getName(),
                true
            )
        );

    }
}
