/*
 * Tracks a horizontal drag on the dialog's decor view and turns it into one of three callbacks
 * that subclasses override. A tap calls onClick, a swipe with the finger moving left is reported
 * as onSwipeRight, and a swipe with the finger moving right is reported as onSwipeLeft.
 * ACTION_DOWN records the start position and width that each later ACTION_MOVE measures against,
 * so the fields are per-gesture state reset on every touch-down. The view follows the finger
 * during a drag, and ACTION_UP snaps it back to x = 0.
 */
package io.selvedex.sdk.inappmessage;

import android.view.MotionEvent;
import android.view.View;

class SwipeDismissTouchListener implements View.OnTouchListener {
    int lastRawX = 0;
    int downRawX = 0;
    int downRawY = 0;
    int startViewX = 0;
    /**
     * Width at touch-down; the swipe thresholds are half and a tenth of it.
     */
    int originalWidth;
    boolean dragLeft = false;
    boolean dragRight = false;

    public SwipeDismissTouchListener() {
        super();

    }

    public void onClick() {
    }

    public void onSwipeLeft(MotionEvent event) {
    }

    public void onSwipeRight(MotionEvent event) {
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {

        int newX = (int) event.getRawX();
        int newY = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                originalWidth = view.getWidth();
                lastRawX = newX;

                downRawX = lastRawX;
                downRawY = newY;

                startViewX = (int) view.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (dragLeft) {
                    view.setX(0);
                    dragLeft = false;
                }
                if (dragRight) {
                    view.setX(0);
                    view.getLayoutParams().width = originalWidth;
                    view.requestLayout();
                    dragRight = false;
                }

                // A tap is a release within 2 px of the down point on both axes. For example, a
                // down at (100, 500) and an up at (102, 499) calls onClick.
                if (Math.abs(downRawX - newX) <= 2 && Math.abs(downRawY - newY) <= 2) {
                    onClick();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int newViewX = (int) view.getX();
                if (lastRawX > newX) {
                    if (dragLeft == false) {
                        dragLeft = true;
                    }
                    // While the view is narrower than at touch-down, a leftward move widens it by
                    // the distance moved, so width 1000 moved 20 px left becomes 1020; the view
                    // also shifts left below.
                    if (view.getWidth() < originalWidth) {
                        view.getLayoutParams().width = view.getWidth() - (newX - lastRawX);
                        view.requestLayout();
                    } else {
                        int diff = startViewX - newViewX;
                        // With originalWidth 1080, a view moved more than 540 px left of
                        // startViewX dismisses at once. A move of more than 108 px dismisses only
                        // if the gesture is under 100 ms old.
                        if (diff > originalWidth / 2) {
                            onSwipeRight(event);
                            return true;
                        } else if (diff > originalWidth / 10) {
                            if (event.getEventTime() - event.getDownTime() < 100) {
                                onSwipeRight(event);
                                return true;
                            }
                        }
                    }
                    view.setX(view.getX() + (newX - lastRawX));
                } else {

                    // An equal or larger raw X lands here, so a move with no horizontal change
                    // counts as rightward.
                    if (dragRight == false) {
                        dragRight = true;
                    }

                    if (Math.abs(startViewX - newViewX) > originalWidth / 2) {
                        onSwipeLeft(event);
                        return true;
                    } else if (Math.abs(startViewX - newViewX) > originalWidth / 10) {
                        if (event.getEventTime() - event.getDownTime() < 100) {
                            onSwipeLeft(event);
                            return true;
                        }
                    }
                    view.setX(view.getX() + (newX - lastRawX));
                    view.requestLayout();
                }
                lastRawX = newX;
                break;
        }
        // Every event is consumed, so the view receives the whole gesture.
        return true;
    }
}
