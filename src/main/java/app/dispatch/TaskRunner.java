/*
 * Defers one of three calls until run: showing a full-screen or slide-up dialog for a message, or
 * fetching action history from the repository. The five Object fields are reused by position
 * rather than meaning, so for kind 2 context holds the id type, view the message list, observer
 * the label string and payload the completion. Each constructor fixes kind, and run casts every
 * field back to the type that constructor stored.
 */
package app.dispatch;

import android.app.Activity;
import android.view.View;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.FullScreenMessageFactory;
import io.selvedex.sdk.inappmessage.SlideUpMessageFactory;
import io.selvedex.sdk.registry.RepositoryImpl;

import java.util.List;

public final class TaskRunner implements Runnable {

    public final int kind;
    /**
     * Holds the full-screen factory, the slide-up factory or the repository, matching kind 0, 1 or
     * 2.
     */
    public final Object target;
    public final Object context;
    public final Object view;
    public final Object observer;
    public final Object payload;

    public TaskRunner(FullScreenMessageFactory factory, Activity activity, View contentView, IObserver callback, DfnInAppMessage message) {
        kind = 0;
        this.target = factory;
        this.context = activity;
        this.view = contentView;
        this.observer = callback;
        this.payload = message;
    }

    public TaskRunner(SlideUpMessageFactory factory, Activity activity, View targetView, IObserver callback, DfnInAppMessage message) {
        kind = 1;
        this.target = factory;
        this.context = activity;
        this.view = targetView;
        this.observer = callback;
        this.payload = message;
    }

    public TaskRunner(
            RepositoryImpl repository,
            ActionHistoryIdType idType,
            List messages,
            String label,
            Completion completion
    ) {
        kind = 2;
        this.target = repository;
        this.context = idType;
        this.view = messages;
        this.observer = label;
        this.payload = completion;
    }

    @Override
    public final void run() {
        // A kind outside 0 to 2 cannot arise from these constructors, so there is no default
        // branch; each cast holds only because kind and field types are set together.
        switch (kind) {
            case 0:
                ((FullScreenMessageFactory) target).showDialog(
                        (Activity) context,
                        (View) view,
                        (IObserver) observer,
                        (DfnInAppMessage) payload
                );
                break;
            case 1:
                ((SlideUpMessageFactory) target).showDialog(
                        (Activity) context,
                        (View) view,
                        (IObserver) observer,
                        (DfnInAppMessage) payload
                );
                break;
            // Arguments and their order come straight from the third constructor: id type, message
            // list, label, completion.
            case 2:
                ((RepositoryImpl) target).fetchActionHistoryFromServer(
                        (ActionHistoryIdType) context,
                        (List) view,
                        (String) observer,
                        (Completion) payload
                );
                break;
        }
    }
}
