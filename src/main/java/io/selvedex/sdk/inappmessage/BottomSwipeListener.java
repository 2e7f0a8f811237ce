/*
 * Closes a bottom-aligned slide-up message from touch gestures. A tap first runs the banner action
 * supplied by showDialog and then cancels the dialog, while a swipe in either direction cancels it
 * without running the action; each path ends by calling the factory's dismiss with the same
 * observer.
 */
package io.selvedex.sdk.inappmessage;

import android.view.MotionEvent;

import io.selvedex.sdk.component.IObserver;

class BottomSwipeListener extends SwipeDismissTouchListener {
    private final InAppDialog dialog;
    private final IObserver observer;
    private final Runnable runnable;
    private final SlideUpMessageFactory factory;

    public BottomSwipeListener(SlideUpMessageFactory factory, InAppDialog dialog, IObserver observer, Runnable runnable) {
        super();
        this.factory = factory;
        this.dialog = dialog;
        this.observer = observer;
        this.runnable = runnable;
    }

    @Override
    public void onClick() {
        // runnable is null-checked, so a listener built without an action still closes on tap.
        if (runnable != null) {
            runnable.run();
        }
        if (dialog != null) {
            dialog.cancel();
        }
        factory.dismiss(observer);

    }

    @Override
    public void onSwipeRight(MotionEvent event) {
        if (dialog != null) {
            dialog.cancel();
        }
        factory.dismiss(observer);
    }

    @Override
    public void onSwipeLeft(MotionEvent event){
        if (dialog != null) {
            dialog.cancel();
        }
        factory.dismiss(observer);
    }


}
