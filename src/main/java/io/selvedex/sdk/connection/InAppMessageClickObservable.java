/*
 * Holder provides a single shared instance. sendAction stores its four arguments under the keys
 * actionId, actionType, actionArg and isClosed. Delivery is posted to a handler on the main
 * looper, so observers are called on the main thread whichever thread calls sendAction.
 */
package io.selvedex.sdk.connection;

import android.os.Handler;
import android.os.Looper;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Dispatches action events to the registered observers on the main thread.
 */
public class InAppMessageClickObservable {

    public Handler handler;
    public List<IObserver<HashMap<String, Object>>> observers;

    public static class Holder {
        public static final InAppMessageClickObservable instance = new InAppMessageClickObservable();
    }

    public InAppMessageClickObservable() {
        this.observers = new ArrayList<>();
        this.handler = new Handler(Looper.getMainLooper());
    }

    private void notifyObservers(HashMap map) {
        for (IObserver<HashMap<String, Object>> observer : observers) {
            observer.update(map);
        }
    }

    public void sendAction(String actionId,
                           String actionType,
                           String actionArg,
                           boolean isClosed) {
        HashMap map = new HashMap();
        map.put("actionId", actionId);
        map.put("actionType", actionType);
        map.put("actionArg", actionArg);
        map.put("isClosed", isClosed);
        // The map is filled on the calling thread and each observer receives the same map object
        // later, when the main looper runs the post.
        handler.post(() -> notifyObservers(map));
    }
}
