package io.selvedex.sdk.connection;

import android.os.Handler;
import android.os.Looper;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each opened deeplink to the app's observers on the main thread.
 */
public class DeeplinkObservable {
    public final List<IObserver<String>> observers = new ArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The list is read when the posted task runs, so observers added before then also receive this
     * deeplink.
     */
    public void onDeeplinkOpen(String deeplink) {
        handler.post(() -> {
            for (IObserver<String> observer : observers) {
                observer.update(deeplink);
            }
        });
    }

    public static class SingletonHolder {
        public static final DeeplinkObservable INSTANCE = new DeeplinkObservable();
    }
}
