/*
 * Detects the first run of the day and raises a daily_first_open event to registered observers,
 * also refreshing app config and in-app messages. checkDailyFirstOpen compares today's yyyyMMdd
 * date with the stored previous date; a change marks a pending event in both the field and the
 * store. The event fires only once the shared ConfigState reports resumed, and because the pending
 * flag is persisted, it outlives the process until sent. The instance registers with
 * ServiceRegistry so a global stop cancels its timer.
 */
package io.selvedex.sdk.launch;

import io.selvedex.sdk.api.SdkApi;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.connection.Stoppable;
import io.selvedex.sdk.connection.InAppMessageAutoFetchObservable;
import io.selvedex.sdk.connection.ServiceRegistry;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.helper.SelvedexUtils;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

public class DailyFirstOpenGenerator implements Stoppable {

    public DataRegistry store;

    public SdkApi serverApi;

    public String prevDate = null;

    /**
     * Null means the pending flag has not yet been loaded from the store.
     */
    public Boolean sendFirstOpenEvent = null;

    public List<IObserver<EventRecord>> observers;

    public Timer timer;

    public DailyFirstOpenGenerator(DataRegistry store, SdkApi serverApi){
        this.store = store;
        this.serverApi = serverApi;
        observers = new ArrayList<>();
        ServiceRegistry.getInstance().register(this);
    }

    @Override
    public void stop() {
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Passed as the fetchInAppMessage callback; forwards the result to every observer of
     * InAppMessageAutoFetchObservable.
     */
    public static void notifyFetchResult(Result<Empty> result) {
        AbxLog.d("DailyFirstOpenAutoEventGenerator fetchInAppMessage completed: " + result, true);
        for (IObserver<Result<Empty>> observer : InAppMessageAutoFetchObservable.Holder.INSTANCE.observers) {
            observer.update(result);
        }
    }

    public final void checkDailyFirstOpen() {

        if(SelvedexUtils.isAllStopped(store)) return;
        ConfigState configState = ConfigState.Holder.INSTANCE;
        if(configState.stopped.get()) return;

        try {
            prevDate = store.getString(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null);
            String nowDate = SelvedexUtils.formatCurrentZoneTime("yyyyMMdd");
            String prevDate = this.prevDate;

            if(sendFirstOpenEvent == null){
                String val = store.getString(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, null);
                // Loaded once per instance. A missing stored value counts as false; otherwise the
                // stored text is parsed with Boolean.valueOf.
                sendFirstOpenEvent = val == null? false: Boolean.valueOf(store.getString(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, null));
            }

            // With no stored date, today is saved and used as the previous date, so the very first
            // check never counts as a new day.
            if (CommonUtils.isNullOrEmpty(prevDate)) {
                store.put(
                        new DataUnit(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, nowDate, 5, DailyFirstOpenGenerator.class.getName(), true)
                );
                this.prevDate = nowDate;
                prevDate = nowDate;
            }
            AbxLog.i("Daily First Open... NOW : " + nowDate + " , PREV : " + prevDate, true);
            if (!prevDate.equals(nowDate)) {

                store.put(new DataUnit(DataKey.STRING_ABX_NOTIFICATION_ID, "", 5, DailyFirstOpenGenerator.class.getName(), true));
                store.put(
                        new DataUnit(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, nowDate, 5, DailyFirstOpenGenerator.class.getName(), true)
                );

                // Saved as pending rather than sent at once, because sending waits for the resumed
                // state below.
                sendFirstOpenEvent = true;
                store.put(
                        new DataUnit(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, sendFirstOpenEvent.toString(), 5, DailyFirstOpenGenerator.class.getName(), true)
                );

                serverApi.requestAppConfig();

            }

            if (configState.resumed.get() && sendFirstOpenEvent) {
                // The flag is cleared before the pause check, so an event pending while paused is
                // dropped, not kept.
                sendFirstOpenEvent = false;
                store.put(
                        new DataUnit(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, sendFirstOpenEvent.toString(), 5, DailyFirstOpenGenerator.class.getName(), true)
                );
                if(!SelvedexUtils.isPaused(store)){
                    EventRecord record = new EventRecord("abx", "daily_first_open", null, 0L, 0L);
                    for (IObserver<EventRecord> observer : observers) {
                        observer.update(record);
                    }
                }
            }

            this.prevDate = nowDate;

            int expiryMinute = store.getInt(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1);
            long lastResponseTime = store.getLong(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1L);

            // Fetches when either value is unset or the cache has expired. For example, with 30
            // minutes and a last response at time T, a fetch happens once the clock passes T +
            // 1800000 ms.
            if(expiryMinute == -1
                    || lastResponseTime == -1
                    || lastResponseTime + (long) expiryMinute * 60 * 1000 < System.currentTimeMillis()){
                serverApi.fetchInAppMessage(DailyFirstOpenGenerator::notifyFetchResult);
            }

        } catch(Exception e) {
            // Every exception is logged and swallowed, since a TimerTask that threw would cancel
            // its Timer.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
}
