package io.selvedex.sdk.connection;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's observers of the in-app message fetch that the SDK starts by itself.
 */
public class InAppMessageAutoFetchObservable {
    /**
     * This class only holds the list. It has no locking and notifies no one itself.
     */
    public final List<IObserver<Result<Empty>>> observers = new ArrayList<>();

    public static class Holder {
        public static final InAppMessageAutoFetchObservable INSTANCE = new InAppMessageAutoFetchObservable();
    }
}
