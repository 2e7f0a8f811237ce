/*
 * Turns a queue of events into one request and reports the outcome through the callback.
 * sendPackage checks the queue, network access and the handleGdprForget result, then builds the
 * common model and serializes each event into a JSON array. It wraps both in an EventPayload and
 * passes the built request to ApiConnectionManager, whose callbacks map onto onSendFailed or
 * onSendSuccess.
 */
package io.selvedex.sdk.connection;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.device.DynamicInfoCollector;
import io.selvedex.sdk.domain.model.CommonModel;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.EventPayload;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.event.EventQueue;
import io.selvedex.sdk.helper.SelvedexUtils;
import io.selvedex.sdk.inapp.CommonModelProvider;
import io.selvedex.sdk.registry.DataRegistry;
import logging.ErrorLogger;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSender implements EventSink {

    public Context context;

    public DynamicInfoCollector dynamicInfo;
    public DataRegistry storage;

    public EventSender(DataRegistry storage, Context context, DynamicInfoCollector dynamicInfo) {
        this.storage = storage;
        this.context = context;
        this.dynamicInfo = dynamicInfo;
    }

    @Override
    public void sendPackage(EventQueue queue, Callback callback) {

        // A null queue or event list returns without calling the callback, so the caller gets no
        // failure notice.
        if(queue == null || queue.events == null) {
            AbxLog.d("Invalid eventPackage!", true);
            return;
        }

        // 네트워크 연결 여부 확인
        if (!SelvedexUtils.isNetworkConnected(context)) {
            AbxLog.e("Fail to sending event. You are not connected to the network.", true);
            callback.onSendFailed(queue);
            return;
        }

        if (SelvedexUtils.handleGdprForget(storage, () -> {
        })) {
            AbxLog.d("GdprForgetMe is true", true);
            callback.onSendFailed(queue);
            return;
        }

        // Common data is rebuilt for every send rather than kept between calls.
        CommonModel common = new CommonModelProvider(storage, context, dynamicInfo).buildCommon();

        // 이벤트들을 JSON 배열로 만듦
        Iterator<EventModel> iter = queue.events.iterator();
        JSONArray array = new JSONArray();

        while(iter.hasNext()) {

            EventModel item = iter.next();
            // Null events are skipped. An event whose getJson throws is logged and left out of the
            // array rather than failing the whole send.
            if(item != null) {
                try {
                    array.put(item.getJson());
                } catch (JSONException e) {
                    ErrorLogger.log(e, true);
                }
            }

        }

        // If the common model fails to serialize, the payload is still built with a null common
        // part.
        JSONObject commonJson = null;
        try {
            commonJson = common.getJson();
        } catch (JSONException e) {
            ErrorLogger.log(e, true);
        }

        EventPayload eventPayload = new EventPayload(commonJson, array, common.extra);

        ApiConnectionManager.ConnectionCallback router = new ApiConnectionManager.ConnectionCallback() {
            @Override
            public void onFailure(int responseCode) {
                callback.onSendFailed(queue);
                AbxLog.d("Sending event is failed. responseCode : " + responseCode, true);
            }

            @Override
            public void onResponse(String responseString, int responseCode) {
                // Any answer reaching onResponse counts as success, whatever its response code.
                callback.onSendSuccess(queue, Success.empty());
                AbxLog.d("Sending event is complete. responseCode : " + responseCode + ", responseString : " + responseString, true);
            }
        };

        ApiConnectionManager connection = new ApiConnectionManager(router);
        // If the payload fails to serialize, no request is made and the send is reported as failed.
        try {
            AbxLog.d(eventPayload.getJson().toString(4), true);
            connection.onSendResult(new RequestBuilder(storage, context).build(eventPayload));
        } catch (JSONException e) {
            AbxLog.e("updateServer >> JSONException: " + e.toString(), true);
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            callback.onSendFailed(queue);
        }
    }
}
