/*
 * Shared holder of the observers that DeeplinkDispatcher notifies, together with a main-looper
 * Handler. Holder builds the single instance on first access.
 */
package io.selvedex.sdk.connection;

import android.os.Handler;
import android.os.Looper;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.List;

public class DeferredDeeplinkObservable {
    public List<IObserver<String>> observers = new ArrayList<>();
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 싱글톤 인스턴스를 보관함
     */
    public static class Holder {
        public static final DeferredDeeplinkObservable INSTANCE = new DeferredDeeplinkObservable();
    }
}
