/*
 * Applies the same gesture handling as the bottom variant, attached by showDialog only when the
 * message is aligned "top". A tap runs the banner action and then cancels the dialog, a swipe
 * cancels it without the action, and each path calls the factory's dismiss with the observer.
 */
package io.selvedex.sdk.inappmessage;

import android.view.MotionEvent;

import io.selvedex.sdk.component.IObserver;

class TopSwipeListener extends SwipeDismissTouchListener {
    private final InAppDialog dialog;
    private final IObserver observer;
    private final Runnable runnable;
    private final SlideUpMessageFactory factory;

    public TopSwipeListener(SlideUpMessageFactory factory, InAppDialog dialog, IObserver observer, Runnable runnable) {
        super();
        this.factory = factory;
        this.dialog = dialog;
        this.observer = observer;
        this.runnable = runnable;
    }

    @Override
    public void onClick() {
        if (runnable != null) {
            runnable.run();
        }
        // cancel() also fires the listeners set in showDialog, so dismiss runs again through them,
        // repeating its flag reset, timer stop and null update.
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
